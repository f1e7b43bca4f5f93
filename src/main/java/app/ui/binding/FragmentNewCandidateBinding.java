/*
 * Holds typed references to the views of the fragment_new_candidate layout. inflate creates the
 * layout and hands its root to bind, which looks up each required child by id in a fixed order. It
 * builds the binding only when all of them are found, and otherwise throws naming the first id
 * that was absent. The progress child is wrapped through ProgressViewBinding.bind rather than
 * stored as a plain view, so its own inner child is checked as well. All fields are final and set
 * in the private constructor, so instances come from bind, directly or through inflate.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norneno.presentation.base.view.PrimaryButtonView;
import com.norneno.presentation.base.view.base.BaseImageView;
import com.norneno.presentation.base.view.toolbar.FSToolbar;

import ru.NorneNo.EssentukiShawerma.R;

public final class FragmentNewCandidateBinding implements ViewBinding {
  /**
   * Top view of the layout, received from bind as the cast rootView and returned by getRoot.
   */
  @NonNull
  private final RelativeLayout root;

  @NonNull
  public final FrameLayout avatar;

  @NonNull
  public final PrimaryButtonView button;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final LinearLayout newCandidateFacebook;

  @NonNull
  public final FrameLayout fields;

  @NonNull
  public final ImageView newCandidateImage;

  @NonNull
  public final BaseImageView newCandidateImageAdd;

  /**
   * A nested binding, not a view: the bar is reached as newCandidateProgress.progressBar and the
   * wrapping view through its getRoot().
   */
  @NonNull
  public final ProgressViewBinding newCandidateProgress;

  @NonNull
  public final LinearLayout newCandidateTelegram;

  @NonNull
  public final FSToolbar toolbar;

  @NonNull
  public final LinearLayout newCandidateViber;

  @NonNull
  public final LinearLayout newCandidateWhatsapp;

  private FragmentNewCandidateBinding(@NonNull RelativeLayout root, @NonNull FrameLayout avatar,
      @NonNull PrimaryButtonView button, @NonNull LinearLayout container,
      @NonNull LinearLayout newCandidateFacebook, @NonNull FrameLayout fields, @NonNull ImageView newCandidateImage,
      @NonNull BaseImageView newCandidateImageAdd, @NonNull ProgressViewBinding newCandidateProgress,
      @NonNull LinearLayout newCandidateTelegram, @NonNull FSToolbar toolbar, @NonNull LinearLayout newCandidateViber,
      @NonNull LinearLayout newCandidateWhatsapp) {
    this.root = root;
    this.avatar = avatar;
    this.button = button;
    this.container = container;
    this.newCandidateFacebook = newCandidateFacebook;
    this.fields = fields;
    this.newCandidateImage = newCandidateImage;
    this.newCandidateImageAdd = newCandidateImageAdd;
    this.newCandidateProgress = newCandidateProgress;
    this.newCandidateTelegram = newCandidateTelegram;
    this.toolbar = toolbar;
    this.newCandidateViber = newCandidateViber;
    this.newCandidateWhatsapp = newCandidateWhatsapp;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return root;
  }

  @NonNull
  public static FragmentNewCandidateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets parent build layout params from the root's XML
    // attributes, while the call still returns the inflated root rather than parent. Attaching is
    // then done by hand, so parent must not be null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_new_candidate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNewCandidateBinding bind(@NonNull View rootView) {
    // Assigned just before each lookup, so after a break it still holds the id of the first
    // required view that was not found.
    int id;
    // A break leaves this block and falls through to the exception below, skipping the
    // constructor; reaching the return means every lookup succeeded.
    missingId: {
      id = R.id.newCandidateAvatar;
      // findChildViewById searches below rootView and does not match rootView itself. Its generic
      // result takes the variable's type, so a view with this id but a different class throws
      // ClassCastException here.
      FrameLayout avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.newCandidateButton;
      PrimaryButtonView button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.newCandidateContainer;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.newCandidateFacebook;
      LinearLayout newCandidateFacebook = ViewBindings.findChildViewById(rootView, id);
      if (newCandidateFacebook == null) {
        break missingId;
      }

      id = R.id.newCandidateFields;
      FrameLayout fields = ViewBindings.findChildViewById(rootView, id);
      if (fields == null) {
        break missingId;
      }

      id = R.id.newCandidateImage;
      ImageView newCandidateImage = ViewBindings.findChildViewById(rootView, id);
      if (newCandidateImage == null) {
        break missingId;
      }

      id = R.id.newCandidateImageAdd;
      BaseImageView newCandidateImageAdd = ViewBindings.findChildViewById(rootView, id);
      if (newCandidateImageAdd == null) {
        break missingId;
      }

      id = R.id.newCandidateProgress;
      View newCandidateProgress = ViewBindings.findChildViewById(rootView, id);
      if (newCandidateProgress == null) {
        break missingId;
      }
      // The nested bind throws its own exception naming the inner progress bar id if that child is
      // missing, so such a failure reports a different id than newCandidateProgress.
      ProgressViewBinding binding_progress = ProgressViewBinding.bind(newCandidateProgress);

      id = R.id.newCandidateTelegram;
      LinearLayout newCandidateTelegram = ViewBindings.findChildViewById(rootView, id);
      if (newCandidateTelegram == null) {
        break missingId;
      }

      id = R.id.newCandidateToolbar;
      FSToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.newCandidateViber;
      LinearLayout newCandidateViber = ViewBindings.findChildViewById(rootView, id);
      if (newCandidateViber == null) {
        break missingId;
      }

      id = R.id.newCandidateWhatsapp;
      LinearLayout newCandidateWhatsapp = ViewBindings.findChildViewById(rootView, id);
      if (newCandidateWhatsapp == null) {
        break missingId;
      }

      // The cast assumes a RelativeLayout root; any other root type throws ClassCastException, but
      // only after all lookups have passed.
      return new FragmentNewCandidateBinding((RelativeLayout) rootView, avatar, button, container,
          newCandidateFacebook, fields, newCandidateImage, newCandidateImageAdd, binding_progress, newCandidateTelegram, toolbar, newCandidateViber, newCandidateWhatsapp);
    }
    // getResourceName returns the full name of the failing id, in the form package:id/entry, for
    // example ending in id/newCandidateToolbar when the toolbar lookup broke out.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
