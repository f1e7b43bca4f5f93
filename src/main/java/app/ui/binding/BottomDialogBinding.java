/*
 * Binds the views of the fragment_bottom_dialog layout to typed fields so callers need no lookups
 * of their own. inflate builds the layout detached, adds it to the parent only on request, and
 * hands the root to bind. bind finds each required child by id and stops at the first one that is
 * absent. The root is a LinearLayout and is also exposed as container.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norneno.presentation.base.view.DownArrowView;

import ru.NorneNo.EssentukiShawerma.R;

public final class BottomDialogBinding implements ViewBinding {

  @NonNull private final LinearLayout rootView;

  @NonNull public final LinearLayout buttonContainer;

  /**
   * Same object as the root view; bind casts the root instead of searching for a child.
   */
  @NonNull public final LinearLayout container;

  @NonNull public final FrameLayout contentContainer;

  @NonNull public final DownArrowView line;

  private BottomDialogBinding(
      @NonNull LinearLayout rootView,
      @NonNull LinearLayout buttonContainer,
      @NonNull LinearLayout container,
      @NonNull FrameLayout contentContainer,
      @NonNull DownArrowView line) {
    this.rootView = rootView;
    this.buttonContainer = buttonContainer;
    this.container = container;
    this.contentContainer = contentContainer;
    this.line = line;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomDialogBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and adding afterwards makes the returned view the inflated
    // layout itself, so bind gets that layout and not the parent; attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_bottom_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomDialogBinding bind(@NonNull View rootView) {
    // A missing required view breaks out and is reported by its resource name.
    int id;
    // Each lookup stores its id before searching, so after a break id names the first missing
    // view; a layout without the button container reports that id, and the later views are never
    // checked.
    missingId:
    {
      id = R.id.bottomDialogButtonContainer;
      LinearLayout buttonContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonContainer == null) {
        break missingId;
      }

      LinearLayout container = (LinearLayout) rootView;

      id = R.id.bottomDialogContentContainer;
      FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.bottomDialogLine;
      DownArrowView line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      return new BottomDialogBinding((LinearLayout) rootView, buttonContainer, container,
          contentContainer, line);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
