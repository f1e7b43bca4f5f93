/*
 * Lets the user pick a point on a map and hands the resulting address to the address screen.
 * newInstance packs the mode, an optional start point, an optional existing address and a return
 * menu item into arguments, and onViewCreated reads them back to center the map and set the mode.
 * Each camera stop starts a reverse lookup, or loads the geocoding protocol when no reverse query
 * can be built. showAddress stores each lookup result, and onConfirmClicked merges it with the
 * argument address before navigating. The binding may only be touched between onCreateView and
 * onDestroyView.
 */
package app.address.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import actionbar.ActionBarController
import app.bottomdialog.BundleUtils
import app.bottomdialog.DialogExt
import app.bottomdialog.ResourceUtils
import app.options.ResponseBodyExtractor
import app.ui.base.BaseFragment
import app.ui.binding.GeosearchBinding
import com.norneno.data.dto.ReturnMenuTypeItem
import com.norneno.data.dto.address.Address
import com.norneno.data.dto.geolocation.GeoAddress
import com.norneno.data.dto.geolocation.GeoCoordinates
import com.norneno.data.pref.GeoPref
import com.norneno.data.ws.response.GeoResponse
import com.norneno.data.ws.response.GeocodingProtocolResponse
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.command.GeoCommand
import com.norneno.domain.command.GeoProtocolCommand
import com.norneno.domain.di.component.AppComponent
import com.google.gson.Gson
import navigation.ScreenFactory
import ru.NorneNo.EssentukiShawerma.R

class AddressMapFragment : BaseFragment() {

    private var binding: GeosearchBinding? = null
    /**
     * Replaced in onViewCreated by the enum value whose name equals "key_type"; an unknown name
     * falls back to NEW_ADDRESS.
     */
    private var addressMode: NavigationAction = NavigationAction.NEW_ADDRESS
    /**
     * Written only by showAddress; it becomes null after a failed or empty lookup, so confirming
     * then passes no coordinates.
     */
    private var address: Address? = null
    private var returnMenuItem: ReturnMenuTypeItem? = null
    /** The point of the latest reverse lookup; answers for earlier points are dropped. */
    private var lookupPoint: GeoCoordinates? = null

    /**
     * Valid only between onCreateView and onDestroyView; calling it outside that window throws.
     */
    private fun getBinding(): GeosearchBinding = binding!!

    /**
     * The result is the geocoded address unless an argument address exists and the mode is
     * ACCEPT_ADDRESS or UPDATE_ADDRESS. In that case the existing address is kept and only its
     * coordinates change. For example, updating an address after a lookup at 44.04, 43.07 sends
     * the existing address carrying those two values.
     */
    private fun onConfirmClicked() {
        val latitude = address?.latitude
        val longitude = address?.longitude
        var result = address
        val argumentsAddress = arguments?.let {
            BundleUtils.getParcelableCompat(it, "key_address", Address::class)
        }
        if (argumentsAddress != null) {
            when (addressMode) {
                NavigationAction.NEW_ADDRESS -> result = address
                // An existing address takes the point selected on the map
                NavigationAction.ACCEPT_ADDRESS,
                NavigationAction.UPDATE_ADDRESS -> {
                    // Coordinates are read from the geocoded address before the branch; they are
                    // null if the last lookup found nothing or failed.
                    argumentsAddress.latitude = latitude
                    argumentsAddress.longitude = longitude
                    result = argumentsAddress
                }

                else -> Unit
            }
        }
        // The result may be null when no lookup has produced an address yet; it is passed on as it
        // is.
        ResourceUtils.getRouter().openScreen(ScreenFactory.addressScreen(result, returnMenuItem), false)
    }

    /**
     * The lookup runs asynchronously, and each callback checks that its own point is still the
     * latest before touching the UI or state.
     */
    private fun reverseGeocode(coordinates: GeoCoordinates?) {
        val query = GeoPref.reverse?.buildReverseQuery(coordinates)
        if (query == null) {
            loadGeoProtocol()
            return
        }
        val command = GeoCommand.newReverseInstance(query)
        // Set before execute, so answers for earlier camera stops fail the equality check in their
        // callbacks and are ignored.
        lookupPoint = coordinates
        val callback = BaseLoadCallback<GeoResponse>()
        callback.setOnError { _ ->
            if (coordinates != lookupPoint) return@setOnError
            // The stored address is cleared so that confirming cannot reuse a point from before
            // the failure.
            showAddress(null)
            DialogExt.showAttentionFragmentDialog(this, R.string.geocoding_error, false, GeocodingErrorAction)
        }
        callback.setOnSuccess { response: GeoResponse ->
            if (coordinates != lookupPoint) return@setOnSuccess
            // A missing body is handled like a lookup that found nothing.
            val map = ResponseBodyExtractor.extractBody(response)
            if (map == null) {
                showAddress(null)
            } else {
                val addressResult = GeoAddress.newInstance()
                val fields = GeoPref.reverse?.response?.fields
                addressResult.build(fields, map)
                // When the configured field mapping leaves a coordinate empty, the camera point
                // fills it. For example, a stop at latitude 44.04 yields "44.04".
                if (addressResult.latitude.isEmpty()) {
                    addressResult.latitude = coordinates?.latitude.toString()
                }
                if (addressResult.longitude.isEmpty()) {
                    addressResult.longitude = coordinates?.longitude.toString()
                }
                showAddress(addressResult)
            }
        }
        norneNoController.execute(command, callback)
    }

    /**
     * Only reached when no reverse query is available; the outcome is left to the two handler
     * objects.
     */
    private fun loadGeoProtocol() {
        val command = GeoProtocolCommand()
        val callback = BaseLoadCallback<GeocodingProtocolResponse>()
        callback.setOnError(ProtocolErrorHandler)
        callback.setOnSuccess(ProtocolSuccessHandler)
        norneNoController.execute(command, callback)
    }

    /**
     * The form and title change only in NEW_ADDRESS mode; in other modes only the stored address
     * changes.
     */
    private fun showAddress(address: GeoAddress?) {
        if (addressMode == NavigationAction.NEW_ADDRESS) {
            getBinding().addressForm.visibility = View.VISIBLE
            val display = address?.display
            // The not-found text shows only when the display text is empty and the address is null
            // or incomplete. A complete address with empty display text shows that empty text
            // instead.
            getBinding().addressTitle.text =
                if (display.isNullOrEmpty() && (address == null || !address.isAddressComplete)) {
                    ResourceUtils.getString(R.string.address_not_found)
                } else {
                    address?.display
                }
        }
        // Reset first so that a null argument also clears any earlier result.
        this.address = null
        address?.also {
            this.address = Address.newInstance(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = GeosearchBinding.inflate(inflater, container, false)
        return getBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, getBinding throws until the next onCreateView.
        binding = null
    }

    override fun onStart() {
        super.onStart()
        ActionBarController.setTitle(getString(R.string.address_title_short))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The map view follows the view's lifecycle through this observer, so it is let go with
        // the view.
        viewLifecycleOwner.lifecycle.addObserver(getBinding().geolocationMainView)
        getBinding().toolbar.setNavigationClickListener(NavigationClickListener)
        // Stored as JSON by newInstance; without the key the map gets a null center.
        val centerPoint = arguments?.getString("key_start_location")?.let {
            Gson().fromJson(it, GeoCoordinates::class.java)
        }

        getBinding().geolocationMainView.setLocation(
            centerPoint,
            true,
            true,
            radius = 0
        )

        // Must run before the mode check below, which decides whether the clarify dialog appears.
        arguments?.let {
            it.getString("key_type")?.let { typeKey ->
                addressMode = NavigationAction.values().firstOrNull { mode -> mode.name == typeKey }
                    ?: NavigationAction.NEW_ADDRESS
            }
        }

        when (addressMode) {
            NavigationAction.ACCEPT_ADDRESS,
            NavigationAction.UPDATE_ADDRESS -> {
                DialogExt.showAttentionFragmentDialog(
                    this,
                    R.string.geolocation_clarify_location,
                    false,
                    ClarifyLocationDialogHandler
                )
            }

            else -> Unit
        }

        // Every camera stop starts a new reverse lookup; only the answer for the latest stop is
        // applied.
        getBinding().geolocationMainView.setCameraMoveListener { cameraLocation: GeoCoordinates ->
            reverseGeocode(cameraLocation)
        }
        getBinding().saveButton.setOnClickListener {
            onConfirmClicked()
        }

        // Read from the same key newInstance writes; it is absent when no item was given.
        returnMenuItem = arguments?.let {
            BundleUtils.getSerializableCompat(it, "EXTRA_REDIRECT_MENU_ITEM", ReturnMenuTypeItem::class)
        }
    }

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    companion object {
        /**
         * Optional values are stored only when non-null, so readers get null for missing keys. The
         * keys must match those read in onViewCreated and onConfirmClicked.
         */
        fun newInstance(coordinates: GeoCoordinates?, type: NavigationAction, address: Address?, returnMenuItem: ReturnMenuTypeItem?): AddressMapFragment {
            val bundle = Bundle()
            bundle.putString("key_type", type.name)
            if (coordinates != null) {
                bundle.putString(
                    "key_start_location",
                    Gson().toJson(coordinates)
                )
            }
            if (address != null){
                bundle.putParcelable("key_address", address)
            }

            returnMenuItem?.let {
                bundle.putSerializable("EXTRA_REDIRECT_MENU_ITEM", returnMenuItem)
            }

            val fragment = AddressMapFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
