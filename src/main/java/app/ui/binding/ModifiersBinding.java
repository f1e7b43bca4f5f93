/*
 * Binds the fragment_modifiers layout: a RelativeLayout root with two basket-style buttons, a list
 * and a toolbar. inflate inflates the layout detached, attaches it to the parent only on request,
 * and hands the root to bind. bind finds the four children in order and throws on the first
 * missing one, naming it by resource name.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norneno.presentation.base.view.toolbar.FSToolbar;
import com.norneno.presentation.feature.menu.view.BasketButtonView;

import ru.NorneNo.EssentukiShawerma.R;

public final class ModifiersBinding implements ViewBinding {

  @NonNull private final RelativeLayout rootView;

  @NonNull public final BasketButtonView modifierButton;

  /**
   * Same view class as modifierButton but bound from the id modifierButtonForBasket, so the two
   * fields hold different views.
   */
  @NonNull public final BasketButtonView basketButton;

  @NonNull public final RecyclerView recycler;

  @NonNull public final FSToolbar toolbar;

  private ModifiersBinding(
      @NonNull RelativeLayout rootView,
      @NonNull BasketButtonView modifierButton,
      @NonNull BasketButtonView basketButton,
      @NonNull RecyclerView recycler,
      @NonNull FSToolbar toolbar) {
    this.rootView = rootView;
    this.modifierButton = modifierButton;
    this.basketButton = basketButton;
    this.recycler = recycler;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ModifiersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is deferred so the inflated root, not the parent, reaches bind; attachToParent
    // true requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_modifiers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ModifiersBinding bind(@NonNull View rootView) {
    // A missing required view breaks out and is reported by its resource name.
    int id;
    // id is updated before each lookup, so after a break it names the first absent view, and none
    // of the later checks run.
    missingId: {
      id = R.id.modifierButton;
      BasketButtonView modifierButton = ViewBindings.findChildViewById(rootView, id);
      if (modifierButton == null) {
        break missingId;
      }

      id = R.id.modifierButtonForBasket;
      BasketButtonView basketButton = ViewBindings.findChildViewById(rootView, id);
      if (basketButton == null) {
        break missingId;
      }

      id = R.id.modifierRecycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.modifiersToolbar;
      FSToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a RelativeLayout.
      return new ModifiersBinding((RelativeLayout) rootView, modifierButton, basketButton, recycler,
          toolbar);
    }
    // Converts the failing id to its package:type/entry resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
