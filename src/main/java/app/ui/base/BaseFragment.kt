/*
 * Provides a base for the app's fragments that ties dependency injection, event-bus registration
 * and host-activity lookups to the fragment lifecycle. It can also send the app back to the main
 * screen when the stored location is missing or marked as stale. onCreate lets the subclass inject
 * before anything else runs. onStart and onStop pair the event-bus registration, and onAttach and
 * onDetach hold the Router host. Each onResume runs the forced-location check unless a subclass
 * turned it off. startActivity and launchIntent log a missing handler app and show a message
 * instead of letting the exception escape.
 */
package app.ui.base

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import com.crashlytics.CrashlyticsManager
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.App
import com.norneno.domain.Basket
import com.norneno.domain.controller.IController
import com.norneno.domain.di.component.AppComponent
import com.norneno.presentation.feature.main.activity.MainActivity
import app.activity.BaseActivity
import eventbus.EventBusManager
import host.Router
import javax.inject.Inject
import navigation.ScreenFactory
import ru.NorneNo.EssentukiShawerma.R
import app.bottomdialog.MessageUtils
import utils.RouterHolder

abstract class BaseFragment : Fragment() {

    /**
     * Set only when the host context implements Router, and cleared in onDetach, so it is null
     * while detached or under any other host.
     */
    private var contextCallbacks: Router? = null

    /**
     * Defaults to true; a subclass must call setNeedLocationCheck(false) before onResume to skip
     * the forced-location check.
     */
    private var needLocationCheck = true

    @Inject
    lateinit var norneNoController: IController

    @Inject
    lateinit var basket: Basket

    override fun onAttach(context: Context) {
        super.onAttach(context)
        contextCallbacks = context as? Router
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The plain cast throws if activity is null or its application is not App.
        val appComponent = (activity?.application as App).appComponent
        // Runs before super.onCreate, so the lateinit controller and basket are set before any
        // later lifecycle method reads them.
        injectComponent(appComponent)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroyView() {
        // Detaches the controller while the view still exists, before the superclass tears it
        // down.
        norneNoController.detach()
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        contextCallbacks = null
    }

    override fun onResume() {
        super.onResume()
        if (needLocationCheck) {
            checkForcedLocationUpdate()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and unregistered in onStop, so this fragment receives bus events
        // only while it is started.
        EventBusManager.register(this)
    }

    override fun onStop() {
        EventBusManager.unregister(this)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set clickable for prevent clicks on views below
        view.isClickable = true
    }

    protected fun setNeedLocationCheck(needLocationCheck: Boolean) {
        this.needLocationCheck = needLocationCheck
    }

    /**
     * Check if location disappear
     */
    protected fun checkLocation() {
        // A missing stored location sends the app through the same reset as a forced update.
        if (!LocationPref.isLocationExist) {
            restartApplication()
        }
    }

    protected abstract fun injectComponent(appComponent: AppComponent)

    override fun getContext(): Context {
        // Narrows the nullable platform context to non-null, throwing instead when the fragment is
        // not attached.
        return super.getContext() ?: throw IllegalArgumentException("Context must not be null")
    }

    fun requireHostActivity(): BaseActivity {
        // Throws when the fragment is detached or the host is not a BaseActivity.
        return (activity as? BaseActivity) ?: throw IllegalArgumentException("Activity must not be null")
    }

    override fun startActivity(intent: Intent) {
        try {
            super.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            CrashlyticsManager.logThrowable(e)
            MessageUtils.showMessage(this, R.string.error_not_found_application, 0)
        }
    }

    /**
     * Null when the host is not MainActivity or the fragment is detached.
     */
    fun getMainActivity() =
        activity as? MainActivity

    protected fun getContextCallbacks(): Router? {
        return contextCallbacks
    }

    private fun checkForcedLocationUpdate() {
        // restartApplication clears this flag, so the message and reset happen once for each time
        // the flag is raised.
        if (SettingsPref.isNeedForceUpdateLocation) {
            MessageUtils.showMessage(this, R.string.error_old_locations, 1)
            restartApplication()
        }
    }

    fun launchIntent(intent: Intent, launcher: ActivityResultLauncher<Intent>) {
        try {
            launcher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            CrashlyticsManager.logThrowable(e)
            MessageUtils.showMessage(this, R.string.error_not_found_application, 0)
        }
    }

    protected fun restartApplication() {
        // These ids are read only to be logged before resetAllSettings changes them.
        val chainId = LocationPref.getChainId()
        val branchId = LocationPref.branchId
        val baseBranchId = LocationPref.baseBranch()?.id

        CrashlyticsManager.logThrowable(IllegalArgumentException("RestartApplication chainId = $chainId branchId = $branchId baseBranchId = $baseBranchId "))

        // Settings are reset and the flag cleared before the main screen becomes the new root, so
        // that screen starts from the reset state.
        norneNoController.resetAllSettings()
        SettingsPref.isNeedForceUpdateLocation = false
        RouterHolder.getRouter().newRootScreen(ScreenFactory.mainScreen())
    }

}

/**
 * Property form of getMainActivity, null outside MainActivity.
 */
val BaseFragment.mainActivity get() = getMainActivity()
