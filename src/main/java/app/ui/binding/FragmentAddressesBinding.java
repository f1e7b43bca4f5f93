/*
 * View binding for the address list screen: inflate creates fragment_addresses detached, adds it
 * to the parent on request and passes it to bind. bind finds the toolbar, the swipe-refresh
 * layout, the list, the empty notice and the progress view in that order, stops at the first one
 * missing, and wraps the progress view in its own nested ProgressViewBinding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norneno.presentation.base.view.ShadowNotifyButton;
import com.norneno.presentation.base.view.toolbar.FSToolbar;

import ru.NorneNo.EssentukiShawerma.R;

/**
 * Holds the views of fragment_addresses: toolbar, pull-to-refresh list, empty notice and progress.
 */
public final class FragmentAddressesBinding implements ViewBinding {

  @NonNull private final LinearLayout rootView;

  @NonNull public final FSToolbar toolbar;

  @NonNull public final SwipeRefreshLayout swipeRefresh;

  @NonNull public final RecyclerView addressListRecycler;

  @NonNull public final ShadowNotifyButton addressEmptyNotify;

  /**
   * A nested binding for the progress layout, built in bind from the view found under
   * addressProgressView.
   */
  @NonNull public final ProgressViewBinding addressProgressView;

  private FragmentAddressesBinding(@NonNull LinearLayout rootView, @NonNull FSToolbar toolbar,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull RecyclerView addressListRecycler,
      @NonNull ShadowNotifyButton addressEmptyNotify, @NonNull ProgressViewBinding addressProgressView) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.swipeRefresh = swipeRefresh;
    this.addressListRecycler = addressListRecycler;
    this.addressEmptyNotify = addressEmptyNotify;
    this.addressProgressView = addressProgressView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddressesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_addresses, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddressesBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so a break leaves id naming the view that failed; views are
    // checked in field order, and the first missing one is the one reported.
    missingId: {
      id = R.id.toolbar;
      FSToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.addressListRecycler;
      RecyclerView addressListRecycler = ViewBindings.findChildViewById(rootView, id);
      if (addressListRecycler == null) {
        break missingId;
      }

      id = R.id.addressEmptyNotify;
      ShadowNotifyButton addressEmptyNotify = ViewBindings.findChildViewById(rootView, id);
      if (addressEmptyNotify == null) {
        break missingId;
      }

      id = R.id.addressProgressView;
      // Found as a plain View because it only serves as the root handed to
      // ProgressViewBinding.bind.
      View addressProgressView = ViewBindings.findChildViewById(rootView, id);
      if (addressProgressView == null) {
        break missingId;
      }

      // The nested binding is created only after all five lookups pass, and any exception
      // ProgressViewBinding.bind throws propagates out of this bind.
      return new FragmentAddressesBinding((LinearLayout) rootView, toolbar, swipeRefresh,
          addressListRecycler, addressEmptyNotify, ProgressViewBinding.bind(addressProgressView));
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
