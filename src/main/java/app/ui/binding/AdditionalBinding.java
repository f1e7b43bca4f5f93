/*
 * View binding for fragment_additional: inflate creates the layout detached, adds it to the parent
 * when asked, and passes it to bind, which finds the toolbar and the entry list and wraps them
 * with the root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norneno.presentation.base.view.toolbar.FSToolbar;

import ru.NorneNo.EssentukiShawerma.R;

/**
 * Holds the views of fragment_additional: the toolbar and the list of menu entries.
 */
public final class AdditionalBinding implements ViewBinding {

  @NonNull private final LinearLayout rootView;

  @NonNull public final FSToolbar additionalToolbar;

  @NonNull public final RecyclerView menuList;

  private AdditionalBinding(@NonNull LinearLayout rootView, @NonNull FSToolbar additionalToolbar,
      @NonNull RecyclerView menuList) {
    this.rootView = rootView;
    this.additionalToolbar = additionalToolbar;
    this.menuList = menuList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdditionalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from adding the view, so the addView call below is the only
    // attach.
    View root = inflater.inflate(R.layout.fragment_additional, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdditionalBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so on a break it names the view that was missing; the toolbar
    // is checked first, so when both views are absent the toolbar is the one reported.
    missingId: {
      id = R.id.additionalToolbar;
      FSToolbar additionalToolbar = ViewBindings.findChildViewById(rootView, id);
      if (additionalToolbar == null) {
        break missingId;
      }

      // The layout id is additionalMenuList while the field is menuList, so renaming one does not
      // rename the other.
      id = R.id.additionalMenuList;
      RecyclerView menuList = ViewBindings.findChildViewById(rootView, id);
      if (menuList == null) {
        break missingId;
      }

      return new AdditionalBinding((LinearLayout) rootView, additionalToolbar, menuList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
