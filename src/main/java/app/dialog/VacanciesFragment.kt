/*
 * Shows a list of vacancies in a single-span staggered grid, loaded from the injected repository
 * when the view is created and again on each swipe-to-refresh. loadVacancies builds an
 * ErrorLoadCallback whose success handler fills the adapter and whose error handler reports only a
 * missing internet connection. The callback is also handed this fragment as its LoadingProgress,
 * whose showProgress and hideProgress choose between the full-screen overlay and the swipe spinner
 * by whether a refresh is running. Tapping an item navigates to the details screen for its id, and
 * view-bound fields are dropped in onDestroyView.
 */
package app.dialog

import actionbar.ActionBarController
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.bottomdialog.getNavigator
import app.bottomdialog.getRefreshColors
import app.bottomdialog.hide
import app.bottomdialog.show
import app.bottomdialog.showAttentionTextDialogDefaults
import app.ui.base.ToolbarFragment
import app.ui.binding.FragmentVacanciesBinding
import app.vacancy.list.VacancyAdapter
import app.widget.LoadingProgress
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.dto.vacancies.Vacancy
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.exception.NoInternetException
import com.norneno.domain.repository.vacancy.IVacancyRepository
import com.norneno.presentation.base.view.layoutManager.FSStaggeredGridLayoutManager
import javax.inject.Inject
import navigation.ScreenFactory
import ru.NorneNo.EssentukiShawerma.R

/**
 * Фрагмент со списком вакансий
 */
class VacanciesFragment : ToolbarFragment(), LoadingProgress {

    private var layoutManager: FSStaggeredGridLayoutManager? = null
    private var adapter: VacancyAdapter? = null
    @Inject
    lateinit var vacancyRepository: IVacancyRepository
    private var _binding: FragmentVacanciesBinding? = null

    /**
     * Throws whenever _binding is null, so it may only be read between onCreateView and
     * onDestroyView.
     */
    private val binding: FragmentVacanciesBinding
        get() = _binding!!

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentVacanciesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        ActionBarController.setTitle(getString(R.string.vacancies))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = VacancyAdapter()
        setupToolbar(binding.vacanciesToolbar)
        binding.vacanciesList.adapter = adapter
        // Kept in a field so that onConfigurationChanged can call updateSpans on the same
        // instance.
        layoutManager = FSStaggeredGridLayoutManager(context, 1)
        binding.vacanciesList.layoutManager = layoutManager
        adapter?.setOnItemClickListener { vacancy ->
            getNavigator().navigateTo(ScreenFactory.vacancyDetails(vacancy.id), false)
        }
        binding.swipe.setColorSchemeColors(*getRefreshColors(context))
        // A pull runs loadVacancies(false), which reaches the repository as true, the opposite of
        // the first load below.
        binding.swipe.setOnRefreshListener {
            loadVacancies(false)
        }
        loadVacancies(true)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        layoutManager?.updateSpans()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter, layout manager and binding are nulled here so that none of them is kept
        // once the view is gone.
        vacancyRepository.detach()
        adapter = null
        layoutManager = null
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    /**
     * catchCache is inverted before it reaches the repository: the first load passes true and so
     * sends false, while a pull-to-refresh passes false and so sends true. On success with an
     * empty list the menu is opened, and the adapter still receives that empty list afterwards.
     * Errors other than NoInternetException show nothing.
     */
    private fun loadVacancies(catchCache: Boolean) {
        val callback = ErrorLoadCallback<List<Vacancy>>()
        callback.setOnSuccess { result ->
            if (result.isEmpty()) {
                getContextCallbacks()?.openMenuItem(MenuTypeItem.MENU, true) // Переход в меню, если нет вакансий
            }
            adapter?.setVacancies(result)
        }
        callback.setOnError { throwable ->
            if (throwable is NoInternetException) {
                context.showAttentionTextDialogDefaults(getString(R.string.error_loading), onConfirm = {})
            }
        }
        callback.setProgress(this)
        vacancyRepository.loadVacancies(callback, !catchCache)
    }

    /**
     * During a swipe refresh the swipe spinner is already visible, so the overlay is not shown and
     * the list stays on screen.
     */
    override fun showProgress() {
        if (binding.swipe.isRefreshing) {
            return
        }
        binding.vacanciesProgress.root.show()
        binding.vacanciesList.hide()
    }

    /**
     * Mirrors showProgress: a running swipe refresh is ended by clearing its spinner; otherwise
     * the overlay is hidden and the list is shown again.
     */
    override fun hideProgress() {
        if (binding.swipe.isRefreshing) {
            binding.swipe.isRefreshing = false
        } else {
            binding.vacanciesProgress.root.hide()
            binding.vacanciesList.show()
        }
    }

    companion object {
        fun newInstance(): VacanciesFragment {
            return VacanciesFragment()
        }
    }
}
