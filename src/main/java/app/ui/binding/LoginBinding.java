/*
 * Binds the fragment_login layout, whose root is a LoginViewImpl that also serves as loginView.
 * inflate inflates the layout detached, attaches it to the parent only when requested, and passes
 * the root to bind. bind walks the required children in a fixed order: bonus text, login button,
 * container, fields, privacy text, the progress include, the toolbar and the telegram button. It
 * throws on the first missing one, naming it by resource name.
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

import com.norneno.presentation.base.view.LoginButtonView;
import com.norneno.presentation.base.view.UnderlineTextView;
import com.norneno.presentation.base.view.base.BaseTextView;
import com.norneno.presentation.base.view.toolbar.FSToolbar;
import com.norneno.presentation.feature.auth.view.LoginViewImpl;

import ru.NorneNo.EssentukiShawerma.R;

public final class LoginBinding implements ViewBinding {

  @NonNull private final LoginViewImpl rootView;

  @NonNull public final BaseTextView bonus;

  @NonNull public final LoginButtonView loginButton;

  @NonNull public final LinearLayout container;

  @NonNull public final FrameLayout fields;

  @NonNull public final UnderlineTextView privacy;

  @NonNull public final ProgressViewBinding progress;

  @NonNull public final FSToolbar toolbar;

  /**
   * Same instance as rootView, assigned in bind by casting the root.
   */
  @NonNull public final LoginViewImpl loginView;

  /**
   * Shares the LoginButtonView type with loginButton but is bound from a separate id.
   */
  @NonNull public final LoginButtonView telegramButton;

  private LoginBinding(
      @NonNull LoginViewImpl rootView,
      @NonNull BaseTextView bonus,
      @NonNull LoginButtonView loginButton,
      @NonNull LinearLayout container,
      @NonNull FrameLayout fields,
      @NonNull UnderlineTextView privacy,
      @NonNull ProgressViewBinding progress,
      @NonNull FSToolbar toolbar,
      @NonNull LoginViewImpl loginView,
      @NonNull LoginButtonView telegramButton) {
    this.rootView = rootView;
    this.bonus = bonus;
    this.loginButton = loginButton;
    this.container = container;
    this.fields = fields;
    this.privacy = privacy;
    this.progress = progress;
    this.toolbar = toolbar;
    this.loginView = loginView;
    this.telegramButton = telegramButton;
  }

  @Override
  @NonNull
  public LoginViewImpl getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The false argument keeps the inflated root as the return value; with attachToParent true the
    // parent must be non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.fragment_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginBinding bind(@NonNull View rootView) {
    // A missing required view breaks out and is reported by its resource name.
    int id;
    // Each lookup first stores its id, so a break leaves id naming the view that failed; a layout
    // lacking only loginPrivacy passes the first four checks and reports loginPrivacy.
    missingId: {
      id = R.id.loginBonus;
      BaseTextView bonus = ViewBindings.findChildViewById(rootView, id);
      if (bonus == null) {
        break missingId;
      }

      id = R.id.loginButton;
      LoginButtonView loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.loginContainer;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.loginFields;
      FrameLayout fields = ViewBindings.findChildViewById(rootView, id);
      if (fields == null) {
        break missingId;
      }

      id = R.id.loginPrivacy;
      UnderlineTextView privacy = ViewBindings.findChildViewById(rootView, id);
      if (privacy == null) {
        break missingId;
      }

      id = R.id.loginProgressView;
      View progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }
      // The include is wrapped in ProgressViewBinding only after the null check, and that binding
      // becomes the progress field.
      ProgressViewBinding progressBinding = ProgressViewBinding.bind(progress);

      id = R.id.loginToolbar;
      FSToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Placed mid-sequence without an id update; if the cast fails it throws ClassCastException
      // rather than the missing-view exception.
      LoginViewImpl loginView = (LoginViewImpl) rootView;

      id = R.id.telegram_button;
      LoginButtonView telegramButton = ViewBindings.findChildViewById(rootView, id);
      if (telegramButton == null) {
        break missingId;
      }

      return new LoginBinding((LoginViewImpl) rootView, bonus, loginButton, container, fields,
          privacy, progressBinding, toolbar, loginView, telegramButton);
    }
    // Reached only by a break, so id always holds the id of the view that was just looked up and
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
