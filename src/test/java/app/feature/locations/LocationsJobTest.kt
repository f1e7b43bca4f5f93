package app.feature.locations

import androidx.recyclerview.widget.RecyclerView
import com.norneno.data.pref.LocationPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.NorneNo.EssentukiShawerma.R
import testing.AppHost

/** J1: with no location stored the city list comes from the server; a chosen city is stored. */
@RunWith(RobolectricTestRunner::class)
class LocationsJobTest {
    @Test
    fun citiesShownAndOneChosen() {
        val activity = AppHost.launch().get()
        val list = activity.findViewById<RecyclerView>(R.id.locationsList)
        assertTrue(AppHost.idleUntil { (list.adapter?.itemCount ?: 0) > 1 })
        val city = AppHost.server.cities().first()["name"].asString
        assertTrue(AppHost.texts(activity.window.decorView).contains(city))

        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.view.View>(R.id.background_location_list).performClick()
        AppHost.clickDialogButton("Next")
        AppHost.idleUntil { LocationPref.city != null }
        assertEquals(city, LocationPref.city?.name)
    }
}
