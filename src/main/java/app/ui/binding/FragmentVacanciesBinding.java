/*
 * Holds typed references to the fragment_vacancies layout: a list, the swipe-refresh layout, a
 * toolbar and a nested progress binding. inflate creates the layout and passes the root to bind.
 * bind finds each child in a fixed order and wraps the progress child with
 * ProgressViewBinding.bind. It returns a binding only if every lookup succeeds and otherwise
 * throws naming the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norneno.presentation.base.view.toolbar.FSToolbar;

import ru.NorneNo.EssentukiShawerma.R;

public final class FragmentVacanciesBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout root;

  @NonNull
  public final RecyclerView vacanciesList;

  @NonNull
  public final SwipeRefreshLayout swipe;

  /**
   * A nested binding; its progressBar field and getRoot() give the inner bar and the wrapping
   * view.
   */
  @NonNull
  public final ProgressViewBinding vacanciesProgress;

  @NonNull
  public final FSToolbar vacanciesToolbar;

  private FragmentVacanciesBinding(@NonNull RelativeLayout root,
      @NonNull RecyclerView vacanciesList, @NonNull SwipeRefreshLayout swipe,
      @NonNull ProgressViewBinding vacanciesProgress, @NonNull FSToolbar vacanciesToolbar) {
    this.root = root;
    this.vacanciesList = vacanciesList;
    this.swipe = swipe;
    this.vacanciesProgress = vacanciesProgress;
    this.vacanciesToolbar = vacanciesToolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return root;
  }

  @NonNull
  public static FragmentVacanciesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params without the view being attached, so the return value is the
    // inflated root; when attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.fragment_vacancies, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVacanciesBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it holds the id that was not found.
    int id;
    missingId: {
      id = R.id.vacanciesList;
      RecyclerView vacanciesList = ViewBindings.findChildViewById(rootView, id);
      if (vacanciesList == null) {
        break missingId;
      }

      id = R.id.vacanciesListSwipe;
      SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
      if (swipe == null) {
        break missingId;
      }

      id = R.id.vacanciesProgress;
      // Read as a plain View because it is passed on to the nested bind, which casts it to its own
      // root type.
      View vacanciesProgress = ViewBindings.findChildViewById(rootView, id);
      if (vacanciesProgress == null) {
        break missingId;
      }
      // A missing inner bar makes this nested bind throw with its own id, before the toolbar
      // lookup runs.
      ProgressViewBinding binding_progress = ProgressViewBinding.bind(vacanciesProgress);

      id = R.id.vacanciesToolbar;
      FSToolbar vacanciesToolbar = ViewBindings.findChildViewById(rootView, id);
      if (vacanciesToolbar == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; the cast is applied only after all lookups have passed.
      return new FragmentVacanciesBinding((RelativeLayout) rootView, vacanciesList, swipe,
          binding_progress, vacanciesToolbar);
    }
    // getResourceName turns the failing id into its full package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
