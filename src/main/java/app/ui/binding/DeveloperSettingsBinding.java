/*
 * Binds the fragment_developer_settings layout: a RelativeLayout root holding two buttons, a title
 * list, a toolbar and an included progress layout. inflate builds the layout detached, adds it to
 * the parent only on request, and delegates to bind. bind looks the children up in a fixed order
 * and stops at the first absent one, reporting it by resource name.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norneno.presentation.base.view.PrimaryButtonView;
import com.norneno.presentation.base.view.titlelist.TitleListView;
import com.norneno.presentation.base.view.toolbar.FSToolbar;

import ru.NorneNo.EssentukiShawerma.R;

public final class DeveloperSettingsBinding implements ViewBinding {

  @NonNull private final RelativeLayout rootView;

  @NonNull public final PrimaryButtonView changeSettingsButton;

  @NonNull public final TitleListView titleList;

  /**
   * A binding for an included layout rather than a plain view, so the include's own children are
   * reached through it.
   */
  @NonNull public final ProgressViewBinding progress;

  @NonNull public final PrimaryButtonView resetSettingsButton;

  @NonNull public final FSToolbar toolbar;

  private DeveloperSettingsBinding(
      @NonNull RelativeLayout rootView,
      @NonNull PrimaryButtonView changeSettingsButton,
      @NonNull TitleListView titleList,
      @NonNull ProgressViewBinding progress,
      @NonNull PrimaryButtonView resetSettingsButton,
      @NonNull FSToolbar toolbar) {
    this.rootView = rootView;
    this.changeSettingsButton = changeSettingsButton;
    this.titleList = titleList;
    this.progress = progress;
    this.resetSettingsButton = resetSettingsButton;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeveloperSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated detached; when attachToParent is true it is added by hand,
    // which requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_developer_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeveloperSettingsBinding bind(@NonNull View rootView) {
    // A missing required view breaks out and is reported by its resource name.
    int id;
    // id is reassigned before every lookup, so a break leaves it holding the id that failed; the
    // code after the block turns that id into a resource name for the exception message.
    missingId: {
      id = R.id.developerChangeSettings;
      PrimaryButtonView changeSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (changeSettingsButton == null) {
        break missingId;
      }

      id = R.id.developerContainer;
      TitleListView titleList = ViewBindings.findChildViewById(rootView, id);
      if (titleList == null) {
        break missingId;
      }

      id = R.id.developerProgress;
      View progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }
      // The included view is found by its include id and then wrapped through
      // ProgressViewBinding.bind, so the field holds a nested binding rather than the raw view.
      ProgressViewBinding progressBinding = ProgressViewBinding.bind(progress);

      id = R.id.developerResetSettings;
      PrimaryButtonView resetSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (resetSettingsButton == null) {
        break missingId;
      }

      id = R.id.developerToolbar;
      FSToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root cast assumes the layout's root is a RelativeLayout; any other root type throws
      // ClassCastException.
      return new DeveloperSettingsBinding((RelativeLayout) rootView, changeSettingsButton,
          titleList, progressBinding, resetSettingsButton, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
