/*
 * View binding for basket_fragment that exposes only the empty-basket notice: inflate creates the
 * layout detached and adds it to the parent on request, and bind finds the notice by id and keeps
 * it with the LinearLayout root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norneno.presentation.base.view.ShadowNotifyButton;

import ru.NorneNo.EssentukiShawerma.R;

/**
 * Holds the views of basket_fragment the fragment reaches through the binding; the list, toolbar
 * and checkout button are looked up by the fragment itself.
 */
public final class BasketFragmentBinding implements ViewBinding {

  @NonNull private final LinearLayout rootView;

  @NonNull public final ShadowNotifyButton basketEmptyNotify;

  private BasketFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull ShadowNotifyButton basketEmptyNotify) {
    this.rootView = rootView;
    this.basketEmptyNotify = basketEmptyNotify;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BasketFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from adding the view, so the addView call below is the only
    // attach.
    View root = inflater.inflate(R.layout.basket_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BasketFragmentBinding bind(@NonNull View rootView) {
    // With a single required view, no labeled block is needed; a failed lookup throws at once and
    // names the id through its resource name.
    int id = R.id.basket_empty_notify;
    ShadowNotifyButton basketEmptyNotify = ViewBindings.findChildViewById(rootView, id);
    if (basketEmptyNotify == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The root must be a LinearLayout for this cast to succeed.
    return new BasketFragmentBinding((LinearLayout) rootView, basketEmptyNotify);
  }
}
