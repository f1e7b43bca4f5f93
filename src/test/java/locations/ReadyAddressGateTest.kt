/*
 * Checks AddressesManager.isReadyAddress against the location and user preferences that each test
 * sets before calling it. The launch step stores the host's city and its first district, so the
 * default state passes. Each test then swaps in a district, address or pickup point that does or
 * does not belong to that city, and reads the answer through gate.
 */
package locations

import com.norneno.data.dto.address.Address
import com.norneno.data.dto.locations.City
import com.norneno.data.dto.locations.District
import com.norneno.data.dto.pickup.PickupAddress
import com.norneno.data.dto.settings.AppSettings
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.norneno.domain.managers.AddressesManager
import com.norneno.presentation.feature.main.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import testing.AppHost

/** The gate before checkout: a district (with a full address in geolocation mode or mid-order) or a pickup point. */
@RunWith(RobolectricTestRunner::class)
class ReadyAddressGateTest {
    private lateinit var activity: MainActivity
    private lateinit var city: City
    /**
     * A street plus a house; the geolocation test shows that a street alone is refused.
     */
    private val complete = Address(street = "Mira st.", house = "12")

    @Before
    fun launch() {
        city = AppHost.city
        LocationPref.city = city
        LocationPref.district = city.districts!!.first()
        activity = AppHost.launch().get()
    }

    /**
     * Each check also asserts that a new dialog appears exactly when the answer is false; the
     * count is taken before the call and the latest dialog is dismissed after it, so one check
     * does not affect the next.
     */
    private fun gate(inProcessOrder: Boolean = false): Boolean {
        val before = ShadowDialog.getShownDialogs().size
        val ready = AddressesManager.isReadyAddress(activity, inProcessOrder)
        assertEquals("a dialog is shown exactly when not ready", !ready, ShadowDialog.getShownDialogs().size > before)
        ShadowDialog.getLatestDialog()?.dismiss()
        return ready
    }

    @Test
    fun deliveryNeedsADistrictOfTheCity() {
        assertTrue(gate())
        // Id 999 is not one of the city's districts, so the gate refuses and clears both the
        // district and the stored address.
        LocationPref.district = District(999, "Elsewhere")
        UserPref.userAddress = complete
        assertFalse(gate())
        assertNull(LocationPref.district)
        assertNull(UserPref.userAddress.street)
    }

    @Test
    fun geolocationModeOrAnOrderInProcessNeedAFullAddress() {
        // With the default district and no address, a mid-order check fails even outside
        // geolocation mode.
        assertFalse(gate(inProcessOrder = true))
        SettingsPref.serverSettings = AppSettings(geolocationMode = true)
        assertFalse(gate())
        UserPref.userAddress = Address(street = "Mira st.")
        assertFalse(gate())
        UserPref.userAddress = complete
        assertTrue(gate())
        assertTrue(gate(inProcessOrder = true))
    }

    @Test
    fun pickupNeedsAPointOfTheCity() {
        LocationPref.pickup = city.pickupAddresses!!.first()
        assertTrue(gate())
        // A point missing from the city's pickup list is refused and the stored pickup is cleared.
        LocationPref.pickup = PickupAddress(999, "Gone", address = "Nowhere")
        assertFalse(gate())
        assertNull(LocationPref.pickup)
    }
}
