/*
 * Holds typed references to the fragment_vacancy_details layout: a button, a container, a web
 * image, a toolbar and a nested progress binding. inflate creates the layout and hands the root to
 * bind. bind looks up the children in a fixed order and wraps the progress child with
 * ProgressViewBinding.bind. It builds the binding when all are found and otherwise throws naming
 * the first id missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norneno.presentation.base.view.PrimaryButtonView;
import com.norneno.presentation.base.view.WebImageView;
import com.norneno.presentation.base.view.toolbar.FSToolbar;

import ru.NorneNo.EssentukiShawerma.R;

public final class FragmentVacancyDetailsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout root;

  @NonNull
  public final PrimaryButtonView button;

  @NonNull
  public final FrameLayout vacancyDetailsContainer;

  @NonNull
  public final WebImageView vacancyDetailsImage;

  /**
   * A nested binding rather than a view; use its progressBar field for the bar and getRoot() for
   * the wrapper.
   */
  @NonNull
  public final ProgressViewBinding vacancyDetailsProgress;

  @NonNull
  public final FSToolbar toolbar;

  private FragmentVacancyDetailsBinding(@NonNull RelativeLayout root,
      @NonNull PrimaryButtonView button, @NonNull FrameLayout vacancyDetailsContainer,
      @NonNull WebImageView vacancyDetailsImage, @NonNull ProgressViewBinding vacancyDetailsProgress,
      @NonNull FSToolbar toolbar) {
    this.root = root;
    this.button = button;
    this.vacancyDetailsContainer = vacancyDetailsContainer;
    this.vacancyDetailsImage = vacancyDetailsImage;
    this.vacancyDetailsProgress = vacancyDetailsProgress;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return root;
  }

  @NonNull
  public static FragmentVacancyDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent provides layout params for the root while attachment is done by hand below; parent
    // must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_vacancy_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVacancyDetailsBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup, which is the one reported after a break.
    int id;
    missingId: {
      id = R.id.vacancyDetailsButton;
      // findChildViewById does not match rootView itself, and a found view of another class throws
      // ClassCastException on assignment.
      PrimaryButtonView button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.vacancyDetailsContainer;
      FrameLayout vacancyDetailsContainer = ViewBindings.findChildViewById(rootView, id);
      if (vacancyDetailsContainer == null) {
        break missingId;
      }

      id = R.id.vacancyDetailsImage;
      WebImageView vacancyDetailsImage = ViewBindings.findChildViewById(rootView, id);
      if (vacancyDetailsImage == null) {
        break missingId;
      }

      id = R.id.vacancyDetailsProgress;
      View vacancyDetailsProgress = ViewBindings.findChildViewById(rootView, id);
      if (vacancyDetailsProgress == null) {
        break missingId;
      }
      // If the progress child lacks its inner bar, this call throws first and names that inner id,
      // so the toolbar is never checked.
      ProgressViewBinding binding_progress = ProgressViewBinding.bind(vacancyDetailsProgress);

      id = R.id.vacancyDetailsToolbar;
      FSToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The RelativeLayout cast is applied only after all five lookups have succeeded.
      return new FragmentVacancyDetailsBinding((RelativeLayout) rootView, button, vacancyDetailsContainer, vacancyDetailsImage,
          binding_progress, toolbar);
    }
    // The failing id becomes its full resource name, in the form package:id/entry, in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
