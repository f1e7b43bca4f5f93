/*
 * View binding for fragment_bonuses, whose root is the bonuses view: inflate creates the layout
 * detached and optionally attaches it, and bind checks the root's type and wraps it, so getRoot
 * and bonusesActivityView return the same object.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.norneno.presentation.feature.bonus.view.BonusesView;

import ru.NorneNo.EssentukiShawerma.R;

/**
 * Holds the views of fragment_bonuses; the root is the BonusesView, also exposed as
 * bonusesActivityView.
 */
public final class BonusesBinding implements ViewBinding {

  @NonNull private final BonusesView rootView;

  @NonNull public final BonusesView bonusesActivityView;

  private BonusesBinding(@NonNull BonusesView rootView) {
    this.rootView = rootView;
    this.bonusesActivityView = rootView;
  }

  @Override
  @NonNull
  public BonusesView getRoot() {
    return rootView;
  }

  @NonNull
  public static BonusesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_bonuses, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BonusesBinding bind(@NonNull View rootView) {
    // No child lookup happens, because the required view is the root itself; a root of another
    // type is reported as the missing bonusesActivityView by its resource name.
    if (!(rootView instanceof BonusesView)) {
      throw new NullPointerException("Missing required view with ID: ".concat(
          rootView.getResources().getResourceName(R.id.bonusesActivityView)));
    }
    return new BonusesBinding((BonusesView) rootView);
  }
}
