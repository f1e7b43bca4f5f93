/*
 * Binds the fragment_history layout: a RelativeLayout root with an empty-state image container and
 * notify button, an order list, its swipe-refresh wrapper, a toolbar and an included progress
 * layout. inflate always inflates detached, adds the root to the parent only on request, then
 * calls bind. bind resolves the six children in declaration order, wraps the progress include in
 * its own binding, and throws on the first view that is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norneno.presentation.base.view.ShadowNotifyButton;
import com.norneno.presentation.base.view.toolbar.FSToolbar;

import ru.NorneNo.EssentukiShawerma.R;

public final class HistoryBinding implements ViewBinding {

  @NonNull private final RelativeLayout rootView;

  @NonNull public final FrameLayout emptyImageHistoryContainer;

  @NonNull public final ShadowNotifyButton emptyNotify;

  @NonNull public final RecyclerView historyOrderList;

  @NonNull public final SwipeRefreshLayout swipeRefresh;

  @NonNull public final FSToolbar historyToolbar;

  /**
   * A nested binding for an included layout rather than the bare include view.
   */
  @NonNull public final ProgressViewBinding progressView;

  private HistoryBinding(
      @NonNull RelativeLayout rootView,
      @NonNull FrameLayout emptyImageHistoryContainer,
      @NonNull ShadowNotifyButton emptyNotify,
      @NonNull RecyclerView historyOrderList,
      @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull FSToolbar historyToolbar,
      @NonNull ProgressViewBinding progressView) {
    this.rootView = rootView;
    this.emptyImageHistoryContainer = emptyImageHistoryContainer;
    this.emptyNotify = emptyNotify;
    this.historyOrderList = historyOrderList;
    this.swipeRefresh = swipeRefresh;
    this.historyToolbar = historyToolbar;
    this.progressView = progressView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps the layout's own root as the returned view; adding it by
    // hand afterwards needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HistoryBinding bind(@NonNull View rootView) {
    // A missing required view breaks out and is reported by its resource name.
    int id;
    // Checks run in this order and id is reassigned just before each one, so the reported name is
    // the first missing view; if both the list and the toolbar are absent, only historyOrderList
    // is named.
    missingId: {
      id = R.id.emptyImageHistoryContainer;
      FrameLayout emptyImageHistoryContainer = ViewBindings.findChildViewById(rootView, id);
      if (emptyImageHistoryContainer == null) {
        break missingId;
      }

      id = R.id.historyEmptyNotify;
      ShadowNotifyButton emptyNotify = ViewBindings.findChildViewById(rootView, id);
      if (emptyNotify == null) {
        break missingId;
      }

      id = R.id.historyOrderList;
      RecyclerView historyOrderList = ViewBindings.findChildViewById(rootView, id);
      if (historyOrderList == null) {
        break missingId;
      }

      id = R.id.historySwipeRefreshLayout;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.historyToolbar;
      FSToolbar historyToolbar = ViewBindings.findChildViewById(rootView, id);
      if (historyToolbar == null) {
        break missingId;
      }

      id = R.id.progressView;
      View progressView = ViewBindings.findChildViewById(rootView, id);
      if (progressView == null) {
        break missingId;
      }
      // The include is checked for null before it is handed to ProgressViewBinding.bind, so that
      // method only receives a view that was found.
      ProgressViewBinding progressBinding = ProgressViewBinding.bind(progressView);

      // The root cast throws ClassCastException if the layout's root is not a RelativeLayout.
      return new HistoryBinding((RelativeLayout) rootView, emptyImageHistoryContainer, emptyNotify, historyOrderList,
          swipeRefresh, historyToolbar, progressBinding);
    }
    // Reached only through a break, with id holding the id of the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
