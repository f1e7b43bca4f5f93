/*
 * View binding for fragment_address, whose root is the address form: inflate creates the layout
 * detached and attaches it when asked, and bind finds the toolbar inside the form and pairs it
 * with the root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norneno.presentation.base.view.toolbar.FSToolbar;

import address.AddressDetailsView2;
import ru.NorneNo.EssentukiShawerma.R;

/**
 * Holds the views of fragment_address; the root is the address form itself.
 */
public final class FragmentAddressBinding implements ViewBinding {

  @NonNull private final AddressDetailsView2 rootView;

  @NonNull public final FSToolbar toolbar;

  private FragmentAddressBinding(@NonNull AddressDetailsView2 rootView, @NonNull FSToolbar toolbar) {
    this.rootView = rootView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public AddressDetailsView2 getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_address, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddressBinding bind(@NonNull View rootView) {
    // The toolbar is the only child looked up; if it is absent, bind throws and names its id.
    int id = R.id.toolbar;
    FSToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
    if (toolbar == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The root is cast to AddressDetailsView2 without a type check, unlike the toolbar, so a
    // different root type fails with ClassCastException rather than with the missing-view message.
    return new FragmentAddressBinding((AddressDetailsView2) rootView, toolbar);
  }
}
