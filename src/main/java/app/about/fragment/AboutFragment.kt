/*
 * Shows the about screen. onStart either asks the injected command for the about data or, when a
 * response is already held, redraws it from memory, and a successful load stores the response and
 * goes through showAbout. showAbout fills the view with the about data plus the branch phone, work
 * days and pickup addresses from LocationPref, then posts the addresses with a delay and may
 * scroll to the schedule once. The binding lives from onCreateView to onDestroyView, which cancels
 * the posted runnable and drops the binding and the held response.
 */
package app.about.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import actionbar.ActionBarController
import app.ui.base.ToolbarFragment
import app.ui.binding.AboutBinding
import com.crashlytics.CrashlyticsManager
import com.norneno.data.dto.about.About
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.ws.response.AboutResponse
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.command.GetAboutCommand
import com.norneno.domain.di.component.AppComponent
import javax.inject.Inject
import ru.NorneNo.EssentukiShawerma.R

class AboutFragment : ToolbarFragment() {

	companion object {
		fun newInstance() = AboutFragment()
	}

	private var binding: AboutBinding? = null
	private val handler = Handler(Looper.getMainLooper())
	private var pendingRunnable: Runnable? = null

	private var aboutResponse: AboutResponse? = null

	/**
	 * This throws outside the span from onCreateView to onDestroyView, because binding is null
	 * there.
	 */
	private fun getBinding(): AboutBinding {
		return binding!!
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		binding = AboutBinding.inflate(inflater, container, false)
		return binding!!.root
	}

	override fun onDestroyView() {
		super.onDestroyView()

		// The map was added as a lifecycle observer in onViewCreated, so it is removed here before
		// the binding is dropped.
		lifecycle.removeObserver(binding!!.aboutMap)

		pendingRunnable?.let {
			handler.removeCallbacks(it)
		}

		binding!!.swipeRefresh.setOnRefreshListener(null)
		binding!!.aboutView.release()

		pendingRunnable = null
		// Clearing the response makes the next onStart after a new view fetch again instead of
		// redrawing.
		aboutResponse = null
		binding = null
	}

	override fun onStart() {
		super.onStart()

		ActionBarController.setTitle(getString(R.string.title_about))

		// A held response outlives stop and start while the view exists, so coming back to the
		// screen redraws without a request.
		if (aboutResponse == null) {
			loadAbout()
		} else {
			showAbout(aboutResponse!!.about)
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		setupToolbar(view.findViewById(R.id.about_toolbar))

		// A manual reload passes cache = false, unlike the default that onStart uses.
		binding!!.aboutView.setOnReloadListener { loadAbout(false) }

		lifecycle.addObserver(binding!!.aboutMap)
	}

	override fun injectComponent(appComponent: AppComponent) {
		appComponent.inject(this)
	}

	private fun loadAbout(cache: Boolean = true) {
		var callback: ErrorLoadCallback<AboutResponse> = ErrorLoadCallback<AboutResponse>()
		callback.setCatchCache(true)
		callback.setProgress(getBinding().aboutView)
		callback.setOnSuccess { result : AboutResponse ->
			aboutResponse = result
			showAbout(result.about)
		}
		norneNoController.execute(getAboutCommand, callback, cache)
	}

	private fun showAbout(about: About?) {
		if (about == null) {
			// A null about is logged to Crashlytics and nothing is drawn.
			CrashlyticsManager.logThrowable(IllegalArgumentException("About is null"))
			return
		}
		getBinding().aboutView.showAbout(about, LocationPref.baseBranch()?.phone, LocationPref.baseBranch()?.workTime?.daysGlued, LocationPref.city?.let { city -> city.pickupAddresses})
		scheduleAddresses(LocationPref.city?.pickupAddresses)
		// The flag is cleared before scrolling, so the jump to the schedule happens once each time
		// the flag is set, not on every redraw.
		if (SettingsPref.needScrollAboutSchedule()) {
			SettingsPref.setScrollAboutSchedule(false)
			getBinding().aboutView.scrollToSchedule()
		}

	}

	// Pickup addresses are shown with a short delay after the rest of the screen
	private fun scheduleAddresses(pickupAddresses: MutableList<*>?) {
		// pendingRunnable holds only the latest post, so an earlier one still waiting is cancelled
		// here; the latest is the one onDestroyView cancels.
		pendingRunnable?.let { handler.removeCallbacks(it) }
		// The runnable reads the binding only when it fires, and onDestroyView removes it before
		// the binding becomes null.
		pendingRunnable = Runnable {
			getBinding().aboutView.showPickupAddresses(pickupAddresses)
		}.also { handler.postDelayed(it, 300) }
	}

	@Inject
	lateinit var getAboutCommand: GetAboutCommand

}
