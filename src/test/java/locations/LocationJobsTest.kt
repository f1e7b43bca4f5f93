/*
 * Robolectric tests that drive the real MainActivity through the Router singleton. They cover
 * district search, pickup choice from a list and from the map, the delivery-area screen's
 * lifecycle, and saving, choosing, editing and deleting addresses. Before each test, launch stores
 * AppHost's city and its second district in LocationPref, starts the activity, and waits for
 * regional settings. Tests then open screens, poll with AppHost.idleUntil until a view or pref
 * reaches the state they want, and click. The helpers list, row and clickInDialog are the shared
 * way to wait for, lay out and find views. Address commands run on a separate thread that is
 * joined before its result is read.
 */
package locations

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import app.address.map.NavigationAction
import app.bottomdialog.Router
import com.google.android.gms.maps.model.LatLng
import com.norneno.data.dto.address.Address
import com.norneno.data.dto.geolocation.GeoCoordinates
import com.norneno.data.dto.geolocation.GeoProtocol
import com.norneno.data.dto.locations.City
import com.norneno.data.dto.locations.LocationModel
import com.norneno.data.dto.locations.LocationModelType
import com.norneno.data.dto.settings.AppSettings
import com.norneno.data.pref.GeoPref
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.norneno.domain.command.GetAddressesCommand
import com.norneno.domain.command.SendAddressCommand
import com.norneno.presentation.feature.main.activity.MainActivity
import com.norneno.presentation.feature.maps.GeoLocationView
import com.norneno.presentation.feature.pickup.view.BranchAddressMapView
import navigation.ScreenFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import pickup.DeliveryAreaFragment
import ru.NorneNo.EssentukiShawerma.R
import testing.AppHost
import ui.menu.MenuFragment

/** J5-J8: district list, pickup points and the delivery-area map, saved addresses, adding an address. */
@RunWith(RobolectricTestRunner::class)
class LocationJobsTest {
    private lateinit var activity: MainActivity
    private lateinit var city: City

    @Before
    fun launch() {
        city = AppHost.city
        LocationPref.city = city
        // The second district is made current before the activity starts, so screens open with a
        // district already chosen.
        LocationPref.district = city.districts!![1]
        activity = AppHost.launch().get()
        // Launch fails if regional settings are not loaded within the limit. Every test needs
        // them.
        assertTrue(AppHost.idleUntil(3000) { SettingsPref.regionalSettings != null })
    }

    private fun open(screen: navigator.Screen) = Router.getInstance().navigateTo(screen)

    /**
     * The result is nullable because a screen's view may not exist yet, or may already be gone
     * after it closes.
     */
    private fun <T : View> view(id: Int): T? = activity.findViewById(id)

    /**
     * The method waits until the adapter's count passes the check (by default, non-empty). It then
     * measures and lays out the list at 1000 by 2000, so child views exist. Without the layout
     * childCount stays 0 and row finds nothing.
     */
    private fun list(id: Int, count: (Int) -> Boolean = { it > 0 }): RecyclerView {
        assertTrue(AppHost.idleUntil(3000) { view<RecyclerView>(id)?.adapter?.itemCount?.let(count) == true })
        return view<RecyclerView>(id)!!.apply { measure(0, 0); layout(0, 0, 1000, 2000) }
    }

    /**
     * This searches only the laid-out children for one whose texts contain the given substring.
     * first throws if none matches.
     */
    private fun row(list: RecyclerView, text: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { AppHost.texts(it).any { t -> text in t } }

    /**
     * Does a depth-first search of the latest dialog's decor view for a TextView whose text
     * matches exactly. performClick returning true means a click listener ran.
     */
    private fun clickInDialog(text: String) {
        fun button(root: View): View? = when {
            root is TextView && root.text.toString() == text -> root
            root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { button(root.getChildAt(it)) }
            else -> null
        }
        assertTrue(AppHost.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertTrue(button(ShadowDialog.getLatestDialog().window!!.decorView)!!.performClick())
    }

    @Test
    fun districtSearchedAndChosenFromTheList() {
        open(ScreenFactory.districtsScreen("Districts", ArrayList(city.districts!!.map(DistrictHelper::toLocationModel)), "REQUEST_DISTRICT", true, true))
        // Two rows show before any search.
        list(R.id.locationListRecycler) { it == 2 }
        // The lowercase "cent" narrows the list to "Center", so the filter matches substrings
        // regardless of case.
        view<EditText>(R.id.locationListSearch)!!.setText("cent")
        val found = list(R.id.locationListRecycler) { it == 1 }
        row(found, "Center").performClick()
        assertTrue(AppHost.idleUntil(3000) { LocationPref.district?.id == 101 })
    }

    @Test
    fun pickupRowFilteredIntoADistrictRowsPlaceShowsNoSchedule() {
        val rows = ArrayList(city.districts!!.map(DistrictHelper::toLocationModel))
        // A pickup row is mixed in with the district rows. The search for "station" narrows the
        // list to just that row.
        rows += LocationModel("202", LocationModelType.PICKUP, R.drawable.ic_map, "Shawarma at the station")
        open(ScreenFactory.districtsScreen("Districts", rows, "REQUEST_DISTRICT", false, false))
        list(R.id.locationListRecycler) { it == 3 }
        view<EditText>(R.id.locationListSearch)!!.setText("station")
        val found = list(R.id.locationListRecycler) { it == 1 }
        // The row's only text is its title: no schedule line is shown for it.
        assertEquals(listOf("Shawarma at the station"), AppHost.texts(found.getChildAt(0)))
    }

    @Test
    fun pickupFromTheListAndDistrictFromTheMap() {
        open(ScreenFactory.pickupAddressesScreen())
        // Picking the first pickup point by its name stores it in LocationPref.pickup.
        row(list(R.id.pickupAddressesList), city.pickupAddresses!!.first().name).performClick()
        assertTrue(AppHost.idleUntil(3000) { LocationPref.pickup?.id == city.pickupAddresses!!.first().id })

        open(ScreenFactory.pickupScreen(false, true))
        var map: BranchAddressMapView? = null
        // Polls the content view tree and keeps the map view in map through also once it appears.
        assertTrue(AppHost.idleUntil { view<View>(android.R.id.content)?.let { findMap(it) }.also { map = it } != null })
        val google = map!!.mapView.map
        // Two polygons are expected on the map.
        assertEquals(2, google.polygons.size)
        // The tap is confirmed in a yes/no dialog. It should make district 102 current and clear
        // the pickup chosen above.
        google.onMapClick!!(LatLng(44.02, 42.86))
        clickInDialog(activity.getString(R.string.general_yes))
        assertTrue(AppHost.idleUntil(3000) { LocationPref.district?.id == 102 && LocationPref.pickup == null })
    }

    @Test
    fun deliveryAreaLeftAndReturnedToObservesOnlyItsShownMap() {
        open(ScreenFactory.pickupScreen(false, true))
        assertTrue(AppHost.idleUntil { (activity.currentFragment as? DeliveryAreaFragment)?.view != null })
        val area = activity.currentFragment!!
        // This is the observer count while the map is shown for the first time.
        val observers = (area.lifecycle as LifecycleRegistry).observerCount
        // The screen opened over it replaces it, so its view is destroyed and made again on the way back.
        Router.getInstance().navigateTo(ScreenFactory.addressesScreen(), false)
        assertTrue(AppHost.idleUntil { area.view == null })
        Router.getInstance().goBack()
        assertTrue(AppHost.idleUntil { area.view != null })
        // An equal count after the view is rebuilt shows that each return adds no further
        // lifecycle observer.
        assertEquals(observers, (area.lifecycle as LifecycleRegistry).observerCount)
    }

    /**
     * Depth-first search of the view tree that returns the first map view found.
     */
    private fun findMap(root: View): BranchAddressMapView? = when (root) {
        is BranchAddressMapView -> root
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findMap(root.getChildAt(it)) }
        else -> null
    }

    @Test
    fun savedAddressMadeCurrentByItsDistrictThenDeleted() {
        var saved: Address? = null
        // join blocks until the command finishes, so saved is set before it is read. The saved
        // coordinates lie inside Center's square.
        Thread { saved = SendAddressCommand(Address(name = "Home", street = "Mira st.", house = "12", latitude = "44.0452", longitude = "42.8631")).execute().data }
            .apply { start(); join() }
        // With geolocation mode on, choosing an address also picks the district that contains its
        // point: here Center, id 101.
        SettingsPref.serverSettings = AppSettings(geolocationMode = true)

        open(ScreenFactory.addressesScreen())
        row(list(R.id.addressListRecycler), "Home").findViewById<View>(R.id.item_address_container).performClick()
        assertTrue(AppHost.idleUntil(3000) { LocationPref.district?.id == 101 })
        // The chosen address becomes the user's current address.
        assertEquals(saved!!.id, UserPref.userAddress.id)
        // The list closes once the branch of the new district is loaded.
        assertTrue(AppHost.idleUntil(3000) { view<View>(R.id.addressListRecycler) == null })

        open(ScreenFactory.addressesScreen())
        // Deleting the only address, then confirming, empties the list and shows the empty notice.
        row(list(R.id.addressListRecycler), "Home").findViewById<View>(R.id.item_address_delete).performClick()
        clickInDialog(activity.getString(R.string.general_yes))
        assertTrue(AppHost.idleUntil(3000) { view<View>(R.id.addressEmptyNotify)?.isShown == true })
    }

    @Test
    fun editTappedWhileTheListChangesKeepsTheList() {
        // This address is saved without coordinates.
        Thread { SendAddressCommand(Address(name = "Home", street = "Mira st.", house = "12")).execute() }.apply { start(); join() }
        open(ScreenFactory.addressesScreen())
        val addresses = list(R.id.addressListRecycler)
        val edit = row(addresses, "Home").findViewById<View>(R.id.item_address_edit)
        // A reload's answer changes the list: until it is laid out again the row has no position.
        addresses.adapter!!.notifyDataSetChanged()
        // The tap lands on a row whose position is stale. The list must still be there, still
        // showing "Home".
        edit.performClick()
        assertTrue(AppHost.texts(list(R.id.addressListRecycler)).contains("Home"))
    }

    @Test
    fun mapPointWhoseLookupFailsIsNotConfirmedWithTheLastPointsAddress() {
        // The map opens on the same point as the saved address above.
        open(ScreenFactory.createMapScreen(GeoCoordinates(44.0452, 42.8631), NavigationAction.NEW_ADDRESS))
        assertTrue(AppHost.idleUntil { view<GeoLocationView>(R.id.geolocationMainView) != null })
        val map = view<GeoLocationView>(R.id.geolocationMainView)!!.mapView.map
        // The first stop only fetches the geocoder protocol when none is stored yet.
        assertTrue(AppHost.idleUntil(3000) { GeoPref.reverse != null })
        // The test calls the map's idle callback itself to trigger a reverse lookup of the camera
        // target.
        map.onCameraIdle!!()
        // The title comes from the reverse lookup of that point.
        assertTrue(AppHost.idleUntil(3000) { view<TextView>(R.id.addressTitle)?.text?.toString() == "Essentuki, Mira st., 12" })
        // The geocoder can't be reached for the next lookup.
        GeoPref.setGeoProtocol(GeoProtocol(GeoPref.getSearch(), GeoPref.reverse!!.copy(url = GeoPref.reverse!!.url.replace(Regex(":\\d+/"), ":1/"))))
        map.target = LatLng(44.0203, 42.8557)
        map.onCameraIdle!!()
        // Dismisses the dialog shown after the failed lookup.
        AppHost.clickDialogButton(activity.getString(R.string.general_good))
        view<View>(R.id.saveButton)!!.performClick()
        assertTrue(AppHost.idleUntil { view<View>(R.id.addressFields) != null })
        // The form must not carry over the street of the point whose lookup succeeded earlier.
        assertFalse(AppHost.texts(view<View>(R.id.addressFields)!!).any { "Mira" in it })
    }

    @Test
    fun addressFoundMovedOnTheMapEditedSavedAndListed() {
        open(ScreenFactory.addAddress(null))
        // The field the screen opens stays shown.
        assertTrue(AppHost.idleUntil { view<EditText>(R.id.searchLocationListSearch)?.isShown == true })
        val search = view<EditText>(R.id.searchLocationListSearch)!!
        search.setText("Mira")
        // The first query only fetches the geocoder protocol when none is stored yet.
        assertTrue(AppHost.idleUntil(3000) { GeoPref.getSearch() != null })
        // The second query is the one whose results fill the list.
        search.setText("Mira 12")
        row(list(R.id.searchLocationListRecycler), "Mira st., 12").performClick()

        assertTrue(AppHost.idleUntil { view<GeoLocationView>(R.id.geolocationMainView) != null })
        // A dialog over the map must be closed before the camera is moved.
        clickInDialog(activity.getString(R.string.general_good))
        val map = view<GeoLocationView>(R.id.geolocationMainView)!!.mapView.map
        map.target = LatLng(44.0457, 42.8633)
        map.onCameraIdle!!()
        // The check is never true, so this idles for the whole limit, giving the lookup for the
        // moved point time to finish.
        AppHost.idleUntil(1500) { false }
        view<View>(R.id.saveButton)!!.performClick()

        assertTrue(AppHost.idleUntil { view<View>(R.id.addressFields) != null })
        val fields = view<ViewGroup>(R.id.addressFields)!!
        // The form built from the found address has six fields.
        assertEquals(6, fields.childCount)
        (fields.getChildAt(4) as EditText).setText("7")
        view<EditText>(R.id.addressName)!!.setText("Office")
        view<View>(R.id.addressSave)!!.performClick()

        val addresses = list(R.id.addressListRecycler)
        // The list row shows the street in upper case.
        assertTrue(AppHost.texts(row(addresses, "Office")).contains("MIRA ST., 12"))
    }

    @Test
    fun twoAddressesAddedThenTheFirstEditedAreSavedOnceEachAndListed() {
        open(ScreenFactory.addressesScreen())
        // Starts from an empty list, so its empty-state button opens the add flow.
        assertTrue(AppHost.idleUntil(3000) { view<View>(R.id.addressEmptyNotify)?.isShown == true })
        AppHost.find(view<View>(R.id.addressEmptyNotify)!!, activity.getString(R.string.address_list_empty_button))!!.performClick()
        AppHost.enterAddress(activity, "Mira 12", "Mira st., 12", "Home")
        row(list(R.id.addressListRecycler), "Home")
        // "+" on the list's toolbar.
        activity.currentFragment!!.view!!.findViewById<ViewGroup>(R.id.toolbar).let { it.getChildAt(it.childCount - 1) }.performClick()
        AppHost.enterAddress(activity, "Pushkina 30", "Pushkina st., 30", "Work")

        // Two rows must be shown before the first address is edited.
        row(list(R.id.addressListRecycler) { it == 2 }, "Home").findViewById<View>(R.id.item_address_edit).performClick()
        assertTrue(AppHost.idleUntil { view<EditText>(R.id.addressName)?.text?.toString() == "Home" })
        view<EditText>(R.id.addressName)!!.setText("Home gate")
        view<ViewGroup>(R.id.addressFields)!!.let { f -> (0 until f.childCount).map { f.getChildAt(it) as EditText } }
            .first { it.hint.toString() == activity.getString(R.string.address_apartment) }.setText("8")
        view<View>(R.id.addressSave)!!.performClick()
        // The list is laid out again on every poll, because the edited row's text changes only
        // after the save's answer arrives.
        assertTrue(AppHost.idleUntil(3000) { view<RecyclerView>(R.id.addressListRecycler)?.apply { measure(0, 0); layout(0, 0, 1000, 2000) }
            ?.let { AppHost.texts(it).contains("Home gate") } == true })
        var saved: List<Address>? = null
        Thread { saved = GetAddressesCommand().execute().data }.apply { start(); join() }
        assertEquals(setOf("Home gate", "Work"), saved!!.map { it.name }.toSet())
        // Two addresses in total means the edit updated the first one instead of adding a third.
        assertEquals(2, saved!!.size)
        // Made current, the edited address takes the list back to where it was opened from, not onto a saved form,
        // and is stored with its saved values.
        row(list(R.id.addressListRecycler) { it == 2 }, "Home gate").findViewById<View>(R.id.item_address_container).performClick()
        // Choosing the address returns to the menu, where the list was opened from.
        assertTrue(AppHost.idleUntil { activity.currentFragment is MenuFragment })
        // The current address holds the apartment number entered in the edit.
        assertEquals("8", UserPref.userAddress.apartment)
    }
}
