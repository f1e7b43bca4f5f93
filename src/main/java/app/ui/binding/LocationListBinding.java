/*
 * Binds the fragment_location_list layout, whose root is a LocationListView containing a map
 * button, a progress include, a list, a search field, and a toolbar inside its own container.
 * inflate creates the layout detached, attaches it by hand when asked, and delegates to bind. bind
 * resolves the children in a fixed order, uses the root itself for listView, and throws on the
 * first child it cannot find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norneno.presentation.base.view.PrimaryButtonView;
import com.norneno.presentation.base.view.SearchView;
import com.norneno.presentation.base.view.toolbar.FSToolbar;
import com.norneno.presentation.feature.locations.view.LocationListView;

import ru.NorneNo.EssentukiShawerma.R;

public final class LocationListBinding implements ViewBinding {

  @NonNull private final LocationListView rootView;

  @NonNull public final PrimaryButtonView goToMapButton;

  /**
   * Same object as rootView; bind assigns it by casting the root, not by searching.
   */
  @NonNull public final LocationListView listView;

  @NonNull public final ProgressViewBinding progress;

  @NonNull public final RecyclerView recycler;

  @NonNull public final SearchView search;

  @NonNull public final FSToolbar locationListToolbar;

  @NonNull public final FrameLayout toolbarContainer;

  private LocationListBinding(
      @NonNull LocationListView rootView,
      @NonNull PrimaryButtonView goToMapButton,
      @NonNull LocationListView listView,
      @NonNull ProgressViewBinding progress,
      @NonNull RecyclerView recycler,
      @NonNull SearchView search,
      @NonNull FSToolbar locationListToolbar,
      @NonNull FrameLayout toolbarContainer) {
    this.rootView = rootView;
    this.goToMapButton = goToMapButton;
    this.listView = listView;
    this.progress = progress;
    this.recycler = recycler;
    this.search = search;
    this.locationListToolbar = locationListToolbar;
    this.toolbarContainer = toolbarContainer;
  }

  @Override
  @NonNull
  public LocationListView getRoot() {
    return rootView;
  }

  @NonNull
  public static LocationListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true adds the view after inflation, so it requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_location_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LocationListBinding bind(@NonNull View rootView) {
    // A missing required view breaks out and is reported by its resource name.
    int id;
    // id is set before each lookup, so after a break it names the failing view, which the code
    // below the block reports.
    missingId: {
      id = R.id.goToMap;
      PrimaryButtonView goToMapButton = ViewBindings.findChildViewById(rootView, id);
      if (goToMapButton == null) {
        break missingId;
      }

      // No id is set here because the root needs no search; a root of another class throws
      // ClassCastException instead of the missing-view exception.
      LocationListView listView = (LocationListView) rootView;

      id = R.id.locationListProgress;
      View progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }
      // The progress include is wrapped in its own binding only after it is known to exist.
      ProgressViewBinding progressBinding = ProgressViewBinding.bind(progress);

      id = R.id.locationListRecycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.locationListSearch;
      SearchView search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.locationListToolbar;
      FSToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The toolbar and its container are looked up separately, each under its own id, and both
      // must be present.
      id = R.id.locationListToolbarContainer;
      FrameLayout toolbarContainer = ViewBindings.findChildViewById(rootView, id);
      if (toolbarContainer == null) {
        break missingId;
      }

      return new LocationListBinding((LocationListView) rootView, goToMapButton, listView,
          progressBinding, recycler, search, toolbar, toolbarContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
