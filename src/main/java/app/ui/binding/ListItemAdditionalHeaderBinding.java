/*
 * Binds the list_item_additional_header layout: a FrameLayout root with one required logo image.
 * inflate creates the layout and hands it to bind, which finds the logo and throws naming its id
 * if missing. The root is exposed twice, as getRoot() and as container.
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

public final class ListItemAdditionalHeaderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout root;

  @NonNull
  public final WebImageView additionalLogo;

  /**
   * Same object as root; bind assigns rootView to both.
   */
  @NonNull
  public final FrameLayout container;

  private ListItemAdditionalHeaderBinding(@NonNull FrameLayout root,
      @NonNull WebImageView additionalLogo, @NonNull FrameLayout container) {
    this.root = root;
    this.additionalLogo = additionalLogo;
    this.container = container;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return root;
  }

  @NonNull
  public static ListItemAdditionalHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params without attaching; when attachToParent is true, parent must be
    // non-null.
    View root = inflater.inflate(R.layout.list_item_additional_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemAdditionalHeaderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.additionalLogo;
      WebImageView additionalLogo = ViewBindings.findChildViewById(rootView, id);
      if (additionalLogo == null) {
        break missingId;
      }

      // No lookup here: the root itself is the container, and this cast throws ClassCastException
      // if the root is not a FrameLayout.
      FrameLayout container = (FrameLayout) rootView;

      // Reached only after the logo lookup succeeded.
      return new ListItemAdditionalHeaderBinding((FrameLayout) rootView, additionalLogo, container);
    }
    // Only the logo lookup can break out, so the message names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
