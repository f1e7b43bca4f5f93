/*
 * Holds typed references to the fragment_search_location layout, whose root is a
 * SearchLocationView exposed both as root and as searchLocationView. inflate creates the layout
 * and hands it to bind. bind casts the root first and then looks up the list, search field,
 * toolbar container, toolbar and notify button in that order, throwing on the first one missing.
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

import com.norneno.presentation.base.view.SearchView;
import com.norneno.presentation.base.view.ShadowNotifyButton;
import com.norneno.presentation.base.view.toolbar.FSToolbar;
import com.norneno.presentation.feature.search.view.SearchLocationView;

import ru.NorneNo.EssentukiShawerma.R;

public final class FragmentSearchLocationBinding implements ViewBinding {
  @NonNull
  private final SearchLocationView root;

  /**
   * Same object as root; bind casts rootView once and passes the result for both.
   */
  @NonNull
  public final SearchLocationView searchLocationView;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final SearchView search;

  @NonNull
  public final FrameLayout toolbarContainer;

  /**
   * Filled from the searchLocationToolbar id through a local named toolbar in bind.
   */
  @NonNull
  public final FSToolbar searchLocationToolbar;

  @NonNull
  public final ShadowNotifyButton notify;

  private FragmentSearchLocationBinding(@NonNull SearchLocationView root,
      @NonNull SearchLocationView searchLocationView, @NonNull RecyclerView list,
      @NonNull SearchView search, @NonNull FrameLayout toolbarContainer,
      @NonNull FSToolbar searchLocationToolbar, @NonNull ShadowNotifyButton notify) {
    this.root = root;
    this.searchLocationView = searchLocationView;
    this.list = list;
    this.search = search;
    this.toolbarContainer = toolbarContainer;
    this.searchLocationToolbar = searchLocationToolbar;
    this.notify = notify;
  }

  @Override
  @NonNull
  public SearchLocationView getRoot() {
    return root;
  }

  @NonNull
  public static FragmentSearchLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets parent supply layout params and returns the
    // inflated root; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_search_location, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchLocationBinding bind(@NonNull View rootView) {
    // This cast runs before any lookup, so a root of the wrong type fails with ClassCastException
    // before missing children are checked.
    SearchLocationView searchLocationView = (SearchLocationView) rootView;

    // Updated before each lookup, so after a break it names the lookup that failed.
    int id;
    missingId: {
      id = R.id.searchLocationListRecycler;
      // findChildViewById skips rootView itself and searches its descendants; a view with this id
      // but another class throws ClassCastException on assignment.
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.searchLocationListSearch;
      SearchView search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.searchLocationListToolbarContainer;
      FrameLayout toolbarContainer = ViewBindings.findChildViewById(rootView, id);
      if (toolbarContainer == null) {
        break missingId;
      }

      id = R.id.searchLocationToolbar;
      FSToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.searchNotify;
      ShadowNotifyButton notify = ViewBindings.findChildViewById(rootView, id);
      if (notify == null) {
        break missingId;
      }

      // Reached only when all five lookups returned views.
      return new FragmentSearchLocationBinding((SearchLocationView) rootView, searchLocationView,
          list, search, toolbarContainer, toolbar, notify);
    }
    // The resource name of the failing id, in the form package:id/entry, completes the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
