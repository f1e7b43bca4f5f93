/*
 * Looks up three required children of a LinearLayout root: an icon, a sum text and a title text,
 * in that order. inflate creates the list_item_left_menu layout and passes it to bind. bind
 * returns a binding only if all three are found, and otherwise throws naming the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.NorneNo.EssentukiShawerma.R;
import com.norneno.presentation.base.view.base.BaseImageView;
import com.norneno.presentation.base.view.base.BaseTextView;

/**
 * Binds a left-menu list row.
 */
public final class ListItemLeftMenuBinding implements ViewBinding {
  /**
   * Top view of the row, returned by getRoot.
   */
  @NonNull
  private final LinearLayout root;

  @NonNull
  public final BaseImageView icon;

  /**
   * A text view found under the sum id, distinct from title.
   */
  @NonNull
  public final BaseTextView sum;

  @NonNull
  public final BaseTextView title;

  private ListItemLeftMenuBinding(@NonNull LinearLayout root, @NonNull BaseImageView icon,
      @NonNull BaseTextView sum, @NonNull BaseTextView title) {
    this.root = root;
    this.icon = icon;
    this.sum = sum;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static ListItemLeftMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The fully qualified R is the same class as the imported R; parent gives layout params while
    // attachment is done by hand, so parent must not be null if attachToParent is true.
    View root = inflater.inflate(ru.NorneNo.EssentukiShawerma.R.layout.list_item_left_menu, parent,
        false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemLeftMenuBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it holds the id that was not found.
    int id;
    missingId: {
      id = R.id.icon;
      BaseImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      // Written with the full R name, yet it is the same id class used for icon and title.
      id = ru.NorneNo.EssentukiShawerma.R.id.sum;
      BaseTextView sum = ViewBindings.findChildViewById(rootView, id);
      if (sum == null) {
        break missingId;
      }

      id = R.id.title;
      BaseTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must be a LinearLayout; the cast runs only after all three lookups succeed.
      return new ListItemLeftMenuBinding((LinearLayout) rootView, icon, sum, title);
    }
    // The failing id is converted to its full package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
