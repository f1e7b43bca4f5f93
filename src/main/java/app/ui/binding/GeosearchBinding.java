/*
 * Binds the fragment_geosearch layout: a LinearLayout root holding an address title, a form
 * container, a geolocation view, a toolbar and a save button. inflate produces the layout
 * detached, adds it to the parent only when asked, and passes it to bind. bind resolves the five
 * children in order and throws on the first one the layout lacks.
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

import com.norneno.presentation.base.view.PrimaryButtonView;
import com.norneno.presentation.base.view.base.BaseTextView;
import com.norneno.presentation.base.view.shadowRoundedView.ShadowRoundedView;
import com.norneno.presentation.base.view.toolbar.FSToolbar;
import com.norneno.presentation.feature.maps.GeoLocationView;

import ru.NorneNo.EssentukiShawerma.R;

public final class GeosearchBinding implements ViewBinding {

  @NonNull private final LinearLayout rootView;

  @NonNull public final BaseTextView addressTitle;

  /**
   * Found under the id addressTitleForm, so the field name and the id differ.
   */
  @NonNull public final ShadowRoundedView addressForm;

  @NonNull public final GeoLocationView geolocationMainView;

  @NonNull public final FSToolbar toolbar;

  @NonNull public final PrimaryButtonView saveButton;

  private GeosearchBinding(
      @NonNull LinearLayout rootView,
      @NonNull BaseTextView addressTitle,
      @NonNull ShadowRoundedView addressForm,
      @NonNull GeoLocationView geolocationMainView,
      @NonNull FSToolbar toolbar,
      @NonNull PrimaryButtonView saveButton) {
    this.rootView = rootView;
    this.addressTitle = addressTitle;
    this.addressForm = addressForm;
    this.geolocationMainView = geolocationMainView;
    this.toolbar = toolbar;
    this.saveButton = saveButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GeosearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false, inflate returns the inflated root and not the parent, which is what bind
    // needs; attachToParent true with a null parent throws in addView.
    View root = inflater.inflate(R.layout.fragment_geosearch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GeosearchBinding bind(@NonNull View rootView) {
    // A missing required view breaks out and is reported by its resource name.
    int id;
    // Every lookup sets id first, so a break leaves id at the failing view; for example, a layout
    // without saveButton passes the first four checks and reports saveButton.
    missingId: {
      id = R.id.addressTitle;
      BaseTextView addressTitle = ViewBindings.findChildViewById(rootView, id);
      if (addressTitle == null) {
        break missingId;
      }

      id = R.id.addressTitleForm;
      ShadowRoundedView addressForm = ViewBindings.findChildViewById(rootView, id);
      if (addressForm == null) {
        break missingId;
      }

      id = R.id.geolocationMainView;
      GeoLocationView geolocationView = ViewBindings.findChildViewById(rootView, id);
      if (geolocationView == null) {
        break missingId;
      }

      id = R.id.geolocationToolbar;
      FSToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.saveButton;
      PrimaryButtonView saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      return new GeosearchBinding((LinearLayout) rootView, addressTitle, addressForm, geolocationView,
          toolbar, saveButton);
    }
    // getResourceName yields the full package:type/entry name of the id, and that name becomes the
    // NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
