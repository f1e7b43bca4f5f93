/*
 * Shows one vacancy whose id arrives in the arguments Bundle written by newInstance and read back
 * in onCreate. Once the view exists, listeners are attached and loadVacancy requests the vacancy
 * through an ErrorLoadCallback. That callback toggles the progress overlay, renders the result
 * with VacancyListBuilder, and reports only a missing internet connection. The header image URL is
 * kept in a field so that updateImage can resize and reload the image both after loading and on
 * every configuration change. The bottom button opens the candidate form for the same id.
 */
package app.dialog

import actionbar.ActionBarController
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.bottomdialog.getNavigator
import app.bottomdialog.getStringResource
import app.bottomdialog.hide
import app.bottomdialog.setFullScreenHeight
import app.bottomdialog.show
import app.bottomdialog.showAttentionMessageDefaults
import app.ui.base.BaseFragment
import app.ui.binding.FragmentVacancyDetailsBinding
import app.vacancy.view.VacancyListBuilder
import app.widget.LoadingProgress
import com.norneno.data.dto.vacancies.Vacancy
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.exception.NoInternetException
import com.norneno.domain.repository.vacancy.IVacancyRepository
import javax.inject.Inject
import navigation.ScreenFactory
import ru.NorneNo.EssentukiShawerma.R

/**
 * Фрагмент с деталями вакансии
 */
class VacancyDetailsFragment : BaseFragment(), LoadingProgress {

    @Inject
    lateinit var vacancyRepository: IVacancyRepository

    private var _binding: FragmentVacancyDetailsBinding? = null

    /**
     * Non-null access to _binding; it throws if read before onCreateView sets it or after
     * onDestroy clears it.
     */
    private val binding: FragmentVacancyDetailsBinding
        get() = _binding!!

    /**
     * Set once in onCreate from the arguments; it stays null when the arguments lack the key.
     */
    private var vacancyId: String? = null
    /**
     * Remains null until a vacancy has been shown, which turns updateImage into a no-op before
     * then.
     */
    private var imageUrl: String? = null

    /**
     * Built on first use in showVacancy, so a load that never succeeds never creates it.
     */
    private val renderer by lazy { VacancyListBuilder() }

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vacancyId = arguments?.getString(KEY_VACANCY_ID)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentVacancyDetailsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        ActionBarController.setTitle(getString(R.string.title_vacancy_details))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()
        loadVacancy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-sizes and reloads the header image for the new configuration; it does nothing until a
        // vacancy with an image URL has arrived.
        updateImage()
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    private fun setupListeners() {
        binding.toolbar.setNavigationClickListener {
            getNavigator().back()
        }
        // Opens the application form for this vacancy.
        binding.button.setOnClickListener { v ->
            if (vacancyId != null) {
                // The null check above is what makes the !! here hold; without an id a tap does
                // nothing.
                getNavigator().navigateTo(ScreenFactory.newCandidate(vacancyId!!), false)
            }
        }
    }

    private fun loadVacancy() {
        // Without an id there is nothing to request, so the screen goes back instead of staying on
        // empty details.
        if (vacancyId.isNullOrEmpty()) {
            getNavigator().back()
            return
        }

        val callback = ErrorLoadCallback<Vacancy?>()
        callback.setProgress(this)
        callback.setOnSuccess(::showVacancy)
        callback.setOnError { throwable ->
            if (throwable is NoInternetException) {
                showAttentionMessageDefaults(getStringResource(R.string.error_loading), onConfirm = {})
            }
        }
        // The !! holds because the check above has already returned for a null or empty id.
        vacancyRepository.loadVacancy(vacancyId!!, callback)
    }

    override fun showProgress() {
        binding.vacancyDetailsProgress.root.show()
        binding.vacancyDetailsContainer.hide()
    }

    /**
     * A null vacancy returns before any view is touched. The image test separates empty from null:
     * an empty imageFull hides the image, while a null one takes the else branch. In that case the
     * view is shown, but updateImage returns at once because imageUrl is null.
     */
    private fun showVacancy(vacancy: Vacancy?) {
        if (vacancy == null) {
            return
        }
        imageUrl = vacancy.imageFull
        if (vacancy.imageFull?.isEmpty() == true) {
            binding.vacancyDetailsImage.hide()
        } else {
            binding.vacancyDetailsImage.show()
            updateImage()
        }
        renderer.bindVacancy(vacancy, binding.vacancyDetailsContainer)
    }

    override fun hideProgress() {
        binding.vacancyDetailsProgress.root.hide()
        binding.vacancyDetailsContainer.show()
    }

    /**
     * The height is set first and the load is posted to the view's message queue, so loadImage
     * runs later on the main thread, after the height change has been made.
     */
    private fun updateImage() {
        if (imageUrl == null) {
            return
        }
        binding.vacancyDetailsImage.setFullScreenHeight()
        binding.vacancyDetailsImage.post {
            binding.vacancyDetailsImage.loadImage(
                imageUrl,
                crop = true,
                scaleType = ImageView.ScaleType.CENTER_CROP,
                animate = true
            )
        }
    }

    companion object {
        /**
         * Argument key shared by newInstance, which writes it, and onCreate, which reads it.
         */
        private const val KEY_VACANCY_ID = "KEY_VACANCY_ID"

        /**
         * The id goes into the fragment arguments rather than a field, so onCreate can read it
         * back when the system recreates the fragment.
         */
        fun newInstance(id: String): VacancyDetailsFragment {
            val fragment = VacancyDetailsFragment()
            val args = Bundle()
            args.putString(KEY_VACANCY_ID, id)
            fragment.arguments = args
            return fragment
        }
    }
}
