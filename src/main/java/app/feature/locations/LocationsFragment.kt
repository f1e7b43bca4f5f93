/*
 * Runs the country and city selection screen and the setup chain that follows a choice.
 * `loadLocations` fetches the locations, and `showLocations` fills `LocationsView`, caches the
 * response and restores the saved selection. Selecting a city may first show a non-cancelable
 * save-location notice; after that `handleLocationViewState` acts on the view's state. A first
 * start or a change of country or city registers the application, then loads the geo protocol,
 * then opens the menu; an unchanged choice opens the menu directly. `isSessionExpired` and the
 * toolbar's enabled flag are shared across this chain to limit retries and block navigation while
 * requests run.
 */
package app.feature.locations

import actionbar.ActionBarController
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.bottomdialog.BundleUtils
import app.bottomdialog.ListUtils
import app.bottomdialog.ResourceUtils
import app.bottomdialog.showDialog
import app.ui.base.ToolbarFragment
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.dto.locations.LocationViewState
import com.norneno.data.pref.GeoPref
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.GeocodingProtocolResponse
import com.norneno.data.ws.response.LocationsResponse
import com.norneno.data.ws.response.SendStaticResponse
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.command.GeoProtocolCommand
import com.norneno.domain.command.GetLocationCommand
import com.norneno.domain.command.RegisterApplicationCommand
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.exception.NoInternetException
import com.norneno.domain.exception.SessionNotFountException
import com.norneno.presentation.base.view.toolbar.FSToolbar
import com.norneno.presentation.feature.locations.view.LocationsView
import offers.UpdateView
import presenters.LocationsPresenter
import ru.NorneNo.EssentukiShawerma.R
import ui.dialog.addButton

class LocationsFragment : ToolbarFragment() {

    lateinit var presenter: LocationsPresenter

    /**
     * The last successful response; `onStart` reloads when it is null.
     */
    private var cachedResponse: LocationsResponse? = null
    private var updateView: UpdateView? = null
    private var toolbar: FSToolbar? = null
    private var locationsView: LocationsView? = null
    /**
     * Becomes true after the first session failure; from then on `registerApplication` returns at
     * once for this fragment instance, since nothing resets it.
     */
    private var isSessionExpired: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_locations, container, false)
        toolbar = rootView?.findViewById(R.id.locationsToolbar)
        locationsView = rootView?.findViewById(R.id.locationsView)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        toolbar = null
        locationsView = null
        // Clearing the cache makes the next `onStart` after the view is recreated fetch the
        // locations again.
        cachedResponse = null
        updateView = null
    }

    override fun onResume() {
        super.onResume()
        updateNavigationView()
        getMainActivity()?.onLocationsShown()
    }

    override fun onStart() {
        super.onStart()
        ActionBarController.setScreenTitle(getString(R.string.location_city))
        // For example, coming back with a cached response and a populated view skips the load,
        // while a recreated view (cache null) loads again using the cache flag's default of true.
        if (cachedResponse == null || locationsView?.hasLocations() == false) {
            loadLocations()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateView = activity as UpdateView
        toolbar?.setNavigationClickListener { ResourceUtils.getRouter().exit() }
        updateNavigationView()

        // при выборе города
        locationsView?.setOnCitySelected { city ->
            locationsView?.selectCity(city)
            checkSaveLocationDialog()
        }
        locationsView?.setOnShowMessage { message ->
            context.showDialog(message = message, cancelable = false) {}
        }
        // Retry passes `loadCache` as false, unlike the default used from `onStart`.
        locationsView?.setOnRetry { loadLocations(false) }
    }

    private fun handleLocationViewState() {
        // A null view or any other state does nothing.
        when (locationsView?.locationsViewState) {
            LocationViewState.FIRST_START -> {
                locationsView?.applySelectedLocation()
                registerApplication()
            }

            LocationViewState.CHANGED_COUNTY -> {
                resetLocation()
                // A country change also clears the stored phone format; otherwise it matches a
                // city change.
                LocationPref.phoneFormatId = null
            }

            LocationViewState.CHANGED_CITY -> {
                resetLocation()
            }
            LocationViewState.CHANGED_NOTHING -> openMenu()
            else -> Unit
        }
    }

    /**
     * Applies the selection, starts registration and clears the saved user address, in that order.
     */
    private fun resetLocation() {
        locationsView?.applySelectedLocation()
        registerApplication()
        UserPref.clearUserAddress()
    }

    private fun checkSaveLocationDialog() {
        // Both branches end in `handleLocationViewState`; the dialog path reaches it through
        // `declineSaveLocation`.
        if (SettingsPref.isNeedDialogSaveLocation()) {
            showSaveLocationPrompt()
        } else {
            handleLocationViewState()
        }
    }

    private fun showLocations(locationResult: LocationsResponse) {
        val data = locationResult.data
        // A null or empty country list shows the error, yet the response is still cached and
        // handed to the view.
        if (ListUtils.isEmpty(data?.countries)) {
            locationsView?.showError()
        } else {
            locationsView?.hideError()
        }
        cachedResponse = locationResult

        locationsView?.setLocations(locationResult)
        updateNavigationView()
        // Runs after `setLocations`, so the saved selection is matched against items already
        // present.
        locationsView?.selectSavedLocation(locationResult)
    }

    private fun openMenu() {
        // Falls back to `MENU` when there are no arguments or no stored item.
        val menuType = arguments?.let {
            BundleUtils.getSerializableValue(
                it,
                "EXTRA_REDIRECT_MENU_ITEM",
                MenuTypeItem::class
            )
        } ?: MenuTypeItem.MENU
        getContextCallbacks()?.openMenuItem(
            menuType,
            true
        )
    }

    private fun loadLocations(loadCache: Boolean = true) {
        val locationsCommand = GetLocationCommand()
        val loadCallback = ErrorLoadCallback<LocationsResponse>()
        loadCallback.setProgress(locationsView)
        loadCallback.setOnError { _ ->
            locationsView?.showError()
        }
        loadCallback.setOnSuccess { locationResult ->
            showLocations(locationResult)
        }
        norneNoController.execute(locationsCommand, loadCallback, loadCache)
    }

    private fun registerApplication() {
        if (isSessionExpired) {
            return
        }

        // The toolbar stays disabled until registration succeeds or fails, apart from the single
        // session retry.
        toolbar?.setEnabled(false)
        val registerCommand = RegisterApplicationCommand(
            locationsView?.locationsViewState === LocationViewState.CHANGED_COUNTY
        )
        val loadCallback = ErrorLoadCallback<SendStaticResponse>()
        loadCallback.setProgress(locationsView)
        loadCallback.setOnError { throwable ->
            if (throwable is NoInternetException) {
                locationsView?.showError()
            }

            // retry once; later calls are skipped
            if (throwable is SessionNotFountException && !isSessionExpired) {
                // The retry runs before the flag is set, so it goes through once and keeps the
                // toolbar disabled until it ends; a second session failure stops there.
                registerApplication()
                isSessionExpired = true
            } else {
                toolbar?.setEnabled(true)
            }
        }
        loadCallback.setOnSuccess {
            // The view decides whether the basket is cleared before the geo protocol request is
            // made.
            if (locationsView?.shouldClearBasket() == true) {
                basket.clear()
            }

            // Menu opens only from the geo protocol success; if that request fails, the user stays
            // on this screen with the error shown.
            loadGeoProtocol()
            toolbar?.setEnabled(true)
        }
        norneNoController.execute(registerCommand, loadCallback)
    }

    private fun declineSaveLocation() {
        // Records that the notice was shown, so later selections skip it and go straight to state
        // handling.
        SettingsPref.setNeedDialogSaveLocation()
        handleLocationViewState()
    }

    private fun showSaveLocationPrompt() {
        // The dialog appears 400 ms after the selection, posted on the main thread.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            showSaveLocationDialog()
        }, 400)
    }

    private fun showSaveLocationDialog() {
        try {
            context.showDialog(
                message = ResourceUtils.getString(R.string.locations_saved_location),
                cancelable = false
            ) {
                // The dialog is not cancelable, so this button is the only way on.
                addButton(ResourceUtils.getString(R.string.general_next)) {
                    declineSaveLocation()
                }
            }
        } catch (exception: IllegalArgumentException) {
            declineSaveLocation()
        }
    }

    private fun loadGeoProtocol() {
        val geocodingProtocolCommand = GeoProtocolCommand()
        val loadCallback = BaseLoadCallback<GeocodingProtocolResponse>()
        loadCallback.setOnError { locationsView?.showError() }
        loadCallback.setOnSuccess {
            // The protocols are stored and the activity is refreshed before the menu opens.
            GeoPref.setGeoProtocol(it.protocols)
            getMainActivity()?.refresh()
            openMenu()
        }
        norneNoController.execute(geocodingProtocolCommand, loadCallback)
    }

    private fun updateNavigationView() {
        // Back navigation appears only when the view allows it; otherwise the navigation view is
        // removed.
        if (locationsView?.isBackAvailable() == true) {
            toolbar?.let { setupToolbar(it) }
        } else {
            toolbar?.navigationView = null
        }
    }

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    companion object {
        fun newInstance(menuTypeItem: MenuTypeItem): LocationsFragment {
            val fragment = LocationsFragment()
            val bundle = Bundle()
            // Stores the menu item that `openMenu` later reads under the same key.
            bundle.putSerializable("EXTRA_REDIRECT_MENU_ITEM", menuTypeItem)
            fragment.arguments = bundle
            return fragment
        }
    }
}
