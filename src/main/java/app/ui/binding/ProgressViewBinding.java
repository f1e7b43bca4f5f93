/*
 * Wraps a ProgressView and its one required progress bar child. Other bindings call bind on their
 * progress child; there is no inflate here, so this binding is built from a view that already
 * exists. A missing bar makes bind throw naming that id.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norneno.presentation.base.view.PrimaryProgressBarView;
import com.norneno.presentation.base.view.ProgressView;

import ru.NorneNo.EssentukiShawerma.R;

public final class ProgressViewBinding implements ViewBinding {
  @NonNull
  private final ProgressView root;

  /**
   * The bar found under the progress_view_bar id inside the wrapping view.
   */
  @NonNull
  public final PrimaryProgressBarView progressBar;

  private ProgressViewBinding(@NonNull ProgressView root,
      @NonNull PrimaryProgressBarView progressBar) {
    this.root = root;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public ProgressView getRoot() {
    return root;
  }

  /**
   * Called from the bindings of larger layouts with their progress child view; rootView must be a
   * ProgressView.
   */
  @NonNull
  public static ProgressViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The only lookup, so a break always leaves this id for the message.
      id = R.id.progress_view_bar;
      PrimaryProgressBarView progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // Casting to ProgressView throws ClassCastException if the child passed in is of another
      // class.
      return new ProgressViewBinding((ProgressView) rootView, progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
