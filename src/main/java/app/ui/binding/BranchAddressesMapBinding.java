/*
 * Wraps the fragment_branch_addresses_map layout, whose root is itself the map view, so the
 * binding holds no children. inflate creates the layout detached, adds it to the parent only on
 * request, and passes it to bind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.norneno.presentation.feature.pickup.view.BranchAddressMapView;

import ru.NorneNo.EssentukiShawerma.R;

public final class BranchAddressesMapBinding implements ViewBinding {

  @NonNull private final BranchAddressMapView rootView;

  /**
   * Same object as rootView, exposed under a public name.
   */
  @NonNull public final BranchAddressMapView map;

  private BranchAddressesMapBinding(@NonNull BranchAddressMapView rootView,
      @NonNull BranchAddressMapView map) {
    this.rootView = rootView;
    this.map = map;
  }

  @Override
  @NonNull
  public BranchAddressMapView getRoot() {
    return rootView;
  }

  @NonNull
  public static BranchAddressesMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_branch_addresses_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BranchAddressesMapBinding bind(@NonNull View rootView) {
    // Unlike the child lookups in the other bindings, this check guards the root itself; a null
    // root throws NullPointerException with the message rootView before the cast is reached.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other class throws ClassCastException here.
    BranchAddressMapView map = (BranchAddressMapView) rootView;

    return new BranchAddressesMapBinding((BranchAddressMapView) rootView, map);
  }
}
