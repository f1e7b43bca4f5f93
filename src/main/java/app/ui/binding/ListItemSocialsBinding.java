/*
 * Binds the list_item_socials layout: a FrameLayout root with two required LinearLayout rows.
 * inflate creates the layout and passes it to bind. bind finds the first row, then the second, and
 * throws naming whichever id is missing first.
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

import ru.NorneNo.EssentukiShawerma.R;

public final class ListItemSocialsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout root;

  /**
   * Found under the first_line_networks id; the field name is the camel-case form of that id.
   */
  @NonNull
  public final LinearLayout firstLineNetworks;

  @NonNull
  public final LinearLayout secondLineNetworks;

  private ListItemSocialsBinding(@NonNull FrameLayout root,
      @NonNull LinearLayout firstLineNetworks, @NonNull LinearLayout secondLineNetworks) {
    this.root = root;
    this.firstLineNetworks = firstLineNetworks;
    this.secondLineNetworks = secondLineNetworks;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return root;
  }

  @NonNull
  public static ListItemSocialsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent gives layout params without attaching; parent must be non-null when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.list_item_socials, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemSocialsBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup, so a break leaves the failing id here.
    int id;
    missingId: {
      id = R.id.first_line_networks;
      LinearLayout firstLineNetworks = ViewBindings.findChildViewById(rootView, id);
      if (firstLineNetworks == null) {
        break missingId;
      }

      // Checked only after the first row was found, so when both are missing the message names the
      // first row's id.
      id = R.id.second_line_networks;
      LinearLayout secondLineNetworks = ViewBindings.findChildViewById(rootView, id);
      if (secondLineNetworks == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException.
      return new ListItemSocialsBinding((FrameLayout) rootView, firstLineNetworks,
          secondLineNetworks);
    }
    // The full package:id/entry name of the missing id completes the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
