/*
 * View binding for the about screen: inflate builds fragment_about detached, adds it to the parent
 * if asked, then hands the root to bind, which finds the map, the about view and the swipe-refresh
 * layout by id and wraps them with the root. Callers reach the views through the public fields and
 * the root through getRoot.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.maps.MapView;
import com.norneno.presentation.feature.about.view.AboutView;

import ru.NorneNo.EssentukiShawerma.R;

/**
 * Holds the views of fragment_about; every field is required, so bind either fills all of them or
 * throws.
 */
public final class AboutBinding implements ViewBinding {

  @NonNull private final LinearLayout rootView;

  @NonNull public final MapView aboutMap;

  @NonNull public final AboutView aboutView;

  @NonNull public final SwipeRefreshLayout swipeRefresh;

  private AboutBinding(@NonNull LinearLayout rootView, @NonNull MapView aboutMap,
      @NonNull AboutView aboutView, @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.aboutMap = aboutMap;
    this.aboutView = aboutView;
    this.swipeRefresh = swipeRefresh;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AboutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attachToParent false lets the parent supply layout params without adding the
    // view, so the root is added at most once, by the explicit addView below.
    View root = inflater.inflate(R.layout.fragment_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AboutBinding bind(@NonNull View rootView) {
    // A missing required view breaks out and is reported by its resource name.
    int id;
    // The labeled block lets each failed lookup break out while id still holds the view it was
    // searching for; only a full set of views reaches the return inside.
    missingId: {
      id = R.id.aboutMap;
      MapView aboutMap = ViewBindings.findChildViewById(rootView, id);
      if (aboutMap == null) {
        break missingId;
      }

      id = R.id.aboutView;
      AboutView aboutView = ViewBindings.findChildViewById(rootView, id);
      if (aboutView == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      // The cast requires the root of fragment_about to be a LinearLayout.
      return new AboutBinding((LinearLayout) rootView, aboutMap, aboutView, swipeRefresh);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
