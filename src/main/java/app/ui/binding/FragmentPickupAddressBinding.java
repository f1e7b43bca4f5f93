/*
 * Binds the fragment_pickup_address layout, whose root is itself the one view exposed, so root and
 * pickupAddressesMainView refer to the same object. inflate creates the layout and passes it to
 * bind, which casts the root instead of searching for children.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.norneno.presentation.feature.pickup.view.PickupAddressPersonalView;

import ru.NorneNo.EssentukiShawerma.R;

public final class FragmentPickupAddressBinding implements ViewBinding {
  @NonNull
  private final PickupAddressPersonalView root;

  @NonNull
  public final PickupAddressPersonalView pickupAddressesMainView;

  private FragmentPickupAddressBinding(@NonNull PickupAddressPersonalView root,
      @NonNull PickupAddressPersonalView pickupAddressesMainView) {
    this.root = root;
    this.pickupAddressesMainView = pickupAddressesMainView;
  }

  @Override
  @NonNull
  public PickupAddressPersonalView getRoot() {
    return root;
  }

  @NonNull
  public static FragmentPickupAddressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_pickup_address, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPickupAddressBinding bind(@NonNull View rootView) {
    // Without this check, casting null would succeed and yield a binding whose two fields are
    // null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No id lookup takes place: the root must itself be a PickupAddressPersonalView, or this cast
    // throws ClassCastException.
    PickupAddressPersonalView addressView = (PickupAddressPersonalView) rootView;

    return new FragmentPickupAddressBinding((PickupAddressPersonalView) rootView, addressView);
  }
}
