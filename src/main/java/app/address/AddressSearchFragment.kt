/*
 * Lets the user search for an address by text and pick one, then routes the choice to a map screen
 * or an address screen. Typed queries go to searchLocations, which sends a geocoding command built
 * from the stored search config. The results become GeoAddress objects, flagged by comparing one
 * response value with a configured hint, filtered by isGeolocationAddressValid and handed back to
 * the search view. Picking a result calls selectAddress, and the notify button opens the map at
 * the current city. The redirect menu item read from the arguments is passed to every screen this
 * fragment opens.
 */
package app.address

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import actionbar.ActionBarController
import app.bottomdialog.getSerializableCompat
import app.bottomdialog.invisible
import app.bottomdialog.navigator
import app.bottomdialog.show
import app.bottomdialog.showAttentionFragmentDialog
import app.address.map.NavigationAction
import app.address.map.ProtocolSuccessHandler
import app.options.DistrictLocator
import app.options.ResponseBodyExtractor
import app.ui.base.BaseFragment
import app.ui.binding.FragmentSearchLocationBinding
import app.ui.toolbar.ToolbarAction
import navigation.ScreenFactory
import com.norneno.data.dto.BaseCoordinates
import com.norneno.data.dto.ReturnMenuTypeItem
import com.norneno.data.dto.address.Address
import com.norneno.data.dto.geolocation.GeoAddress
import com.norneno.data.dto.geolocation.GeoCoordinates
import com.norneno.data.pref.GeoPref
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.ws.response.GeoResponse
import com.norneno.data.ws.response.GeocodingProtocolResponse
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.command.GeoCommand
import com.norneno.domain.command.GeoProtocolCommand
import com.norneno.domain.di.component.AppComponent
import ru.NorneNo.EssentukiShawerma.R

class AddressSearchFragment : BaseFragment() {

    private var _binding: FragmentSearchLocationBinding? = null
    /**
     * Non-null only between onCreateView and onDestroyView; reading it outside that span makes
     * checkNotNull throw IllegalStateException.
     */
    private val binding get() = checkNotNull(_binding)

    /**
     * Optional item from the arguments, forwarded unchanged to the map and address screens; it
     * stays null if newInstance was given null.
     */
    private var redirectMenuItem: ReturnMenuTypeItem? = null

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        _binding = FragmentSearchLocationBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Dropping the binding lets the view hierarchy be freed while the fragment itself may stay
        // on the back stack.
        _binding = null
    }

    override fun onStart() {
        super.onStart()

        ActionBarController.setTitle(getString(R.string.address_title_short))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.searchLocationToolbar.setNavigationClickListener { navigator.back() }
        setupToolbar()

        binding.searchLocationView.initViews()

        binding.searchLocationView.setOnAddressClickListener { model -> selectAddress(model) }
        binding.searchLocationView.initSearch()
        // The toolbar is hidden while the search view holds a text query and shown again once the
        // query is gone.
        binding.searchLocationView.setOnSearchActiveListener { hasTextQuery ->
            if (hasTextQuery) {
                binding.searchLocationToolbar.invisible()
            } else {
                binding.searchLocationToolbar.show()
            }
        }
        binding.searchLocationView.setOnQueryChangedListener { text ->
            searchLocations(text)
        }
        // The function reference makes the notify button's click open the map at the current city.
        val cityClickListener = View.OnClickListener(function = ::onCurrentCityClicked)
        binding.notify.setTexts(R.string.search_tap_address, R.string.search_button_text)
        binding.notify.setOnButtonClickListener(cityClickListener)

        // Search is opened as soon as the screen appears, so the user can type without first
        // tapping the toolbar action.
        binding.searchLocationView.setSearchActive(true)

        // Only onCurrentCityClicked and selectAddress use this value, and both pass it on to the
        // screen they open.
        redirectMenuItem = arguments?.getSerializableCompat(EXTRA_REDIRECT_MENU_ITEM, ReturnMenuTypeItem::class)
    }

    private fun setupToolbar() {
        // with returns the configured action itself, which is then added to the toolbar; its click
        // reopens search after it was closed.
        binding.searchLocationToolbar.addAction(with(ToolbarAction()) {
            setIcon(R.drawable.ic_action_search)
            setOnClickAction { binding.searchLocationView.setSearchActive(true) }
            return@with this
        })
    }

    /**
     * Rules for keeping a search result: an empty street always rejects it. In geolocation mode, a
     * result flagged by checkCoordinates is also rejected when its coordinates fall in none of the
     * current city's districts. For example, a flagged point with a street but outside every
     * district is dropped, while the same point unflagged is kept.
     */
    private fun isGeolocationAddressValid(point: GeoAddress): Boolean {
        if (SettingsPref.isGeolocationMode) {
            if (point.street.isEmpty()) {
                return false
            }

            // Coordinates are held as strings and parsed to doubles only for the district lookup.
            val coordinates = GeoCoordinates(point.latitude.toDouble(), point.longitude.toDouble())
            val districts = LocationPref.city?.districts
            val district = DistrictLocator.findDistrict(coordinates, districts)
            if (district == null && point.checkCoordinates) {
                return false
            }
        } else {
            if (point.street.isEmpty()) {
                return false
            }
        }

        return true
    }

    /**
     * Both city coordinates must be present; if either is missing, the map screen is opened with
     * null coordinates for a new address.
     */
    private fun onCurrentCityClicked(view: View) {
        val city = LocationPref.city
        val latitude = city?.coordinates?.latitude
        val longitude = city?.coordinates?.longitude
        val currentGeoCoordinates = if (latitude != null && longitude != null) {
            GeoCoordinates(latitude.toDouble(), longitude.toDouble())
        } else {
            null
        }
        val fragment = ScreenFactory.createMapScreen(currentGeoCoordinates, NavigationAction.NEW_ADDRESS,
                redirectMenuItem = redirectMenuItem)
        navigator.open(fragment, backwards = false)
    }

    private fun selectAddress(model: GeoAddress?) {
        // A flagged result, or no result at all, goes through the map so the point can be
        // confirmed with ACCEPT_ADDRESS; an unflagged result opens the address screen directly.
        if (model == null || model.checkCoordinates) {
            val city = LocationPref.city

            val baseCoordinates: BaseCoordinates? = city?.coordinates
            val address = model?.let { Address.newInstance(it) }

            val lat = model?.latitude
            val lng = model?.longitude
            val latitude = lat?.takeIf { it.isNotBlank() }?.toDoubleOrNull()
                    ?: baseCoordinates?.latitude?.toDouble()
                    ?: 0.0
            val longitude = lng?.takeIf { it.isNotBlank() }?.toDoubleOrNull()
                    ?: baseCoordinates?.longitude?.toDouble()
                    ?: 0.0
            val fragment = ScreenFactory.createMapScreen(GeoCoordinates(latitude, longitude),
                    NavigationAction.ACCEPT_ADDRESS, address, redirectMenuItem)
            navigator.open(fragment, backwards = false)
        } else {
            val destinationFragment = ScreenFactory.createAddressScreen(Address.newInstance(model),
                    redirectMenuItem)
            navigator.open(destinationFragment, backwards = false)
        }
    }

    private fun searchLocations(text: String) {
        // An empty query sends no request and leaves the shown results as they are.
        if (text.isEmpty()) return

        val query = GeoPref.getSearch()?.buildSearchQuery(text)
        // Without a search config there is nothing to build a query from, so the protocol is
        // requested and this query itself is not searched.
        if (query == null) {
            loadGeoProtocol()
            return
        }

        val command = GeoCommand.newSearchInstance(query)
        val callback = BaseLoadCallback<GeoResponse>()
        callback.setOnError { _ ->
            showAttentionFragmentDialog(R.string.geocoding_error, action = {})
        }
        callback.setOnSuccess { data ->
            val points = ResponseBodyExtractor.extractPoints(data)
            val checkCoordinates = GeoPref.getSearch()?.response?.checkCoordinates

            // only the first configured key/value pair is used for the check
            val entry = checkCoordinates?.entries?.firstOrNull()
            val key = entry?.key
            val geoHint = entry?.value

            val addresses = mutableListOf<GeoAddress>()
            points?.forEach { point ->
                val address = GeoAddress.newInstance()
                address.build(GeoPref.getSearch()?.response?.fields, point)

                val coordinates = ResponseBodyExtractor.extractValue(key, point)
                // A point is flagged when the value read at the configured key differs from the
                // configured hint; flagged points get the extra district check and later the map
                // confirmation.
                val differ = coordinates != geoHint
                address.checkCoordinates = differ

                addresses.add(address)
            }

            // Filtering happens before display, so the view receives only points that passed
            // isGeolocationAddressValid, paired with the query text.
            binding.searchLocationView.showResults(text, addresses.filter { address ->
                isGeolocationAddressValid(address)
            })
        }
        norneNoController.execute(command, callback)
    }

    private fun loadGeoProtocol() {
        val command = GeoProtocolCommand()
        val callback = BaseLoadCallback<GeocodingProtocolResponse>()
        // The protocol is kept so the next query can be searched.
        callback.setOnError { }
        // ProtocolSuccessHandler takes the protocol response, and the empty error handler ignores
        // any failure.
        callback.setOnSuccess(ProtocolSuccessHandler)
        norneNoController.execute(command, callback)
    }

    companion object {

        private const val EXTRA_REDIRECT_MENU_ITEM = "EXTRA_REDIRECT_MENU_ITEM"

        /**
         * The item may be null; it is stored under the key that onViewCreated reads back.
         */
        fun newInstance(redirectMenuItem: ReturnMenuTypeItem?): AddressSearchFragment {
            val bundle = Bundle()
            bundle.putSerializable(EXTRA_REDIRECT_MENU_ITEM, redirectMenuItem)
            val fragment = AddressSearchFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
