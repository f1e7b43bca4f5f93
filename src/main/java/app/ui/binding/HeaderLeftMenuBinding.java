/*
 * Binds the header_left_menu layout, a FrameLayout root holding one required logo image. inflate
 * creates the layout and passes it to bind, which finds the logo by id and throws naming that id
 * if it is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norneno.presentation.base.view.WebImageView;

import ru.NorneNo.EssentukiShawerma.R;

public final class HeaderLeftMenuBinding implements ViewBinding {
  @NonNull
  private final FrameLayout root;

  @NonNull
  public final WebImageView logotype;

  private HeaderLeftMenuBinding(@NonNull FrameLayout root, @NonNull WebImageView logotype) {
    this.root = root;
    this.logotype = logotype;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return root;
  }

  @NonNull
  public static HeaderLeftMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives layout params yet returns the inflated
    // root; parent must not be null when attachToParent is true.
    View root = inflater.inflate(R.layout.header_left_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HeaderLeftMenuBinding bind(@NonNull View rootView) {
    // Only one lookup runs, so after a break this is always the logotype id.
    int id;
    missingId: {
      id = R.id.logotype;
      WebImageView logotype = ViewBindings.findChildViewById(rootView, id);
      if (logotype == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException.
      return new HeaderLeftMenuBinding((FrameLayout) rootView, logotype);
    }
    // The message carries the full package:id/entry name of the missing logo id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
