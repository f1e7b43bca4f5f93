/*
 * Robolectric tests that drive the city choice and the bottom menu through the launched activity's
 * views. chooseFirstCity waits for the city list from the server, clicks the row at adapter
 * position 1 and confirms with the dialog's Next button. It then waits for LocationPref.city to be
 * stored, so callers can assert on it. The bottom-menu test changes the template in the server's
 * shared state and restores it in finally, because that state outlives the test.
 */
package app.feature.locations

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.norneno.data.pref.LocationPref
import com.norneno.presentation.feature.main.activity.MainActivity
import feature.additional.AdditionalMenuFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import ru.NorneNo.EssentukiShawerma.R
import testing.AppHost

/** J1: with no location stored the city list comes from the server; a chosen city is stored. J13: the bottom menu. */
@RunWith(RobolectricTestRunner::class)
class LocationsJobTest {

    private fun chooseFirstCity(activity: MainActivity) {
        val list = activity.findViewById<RecyclerView>(R.id.locationsList)
        // More than one item is needed because position 1 is the row clicked below.
        assertTrue(AppHost.idleUntil { (list.adapter?.itemCount ?: 0) > 1 })
        assertTrue(AppHost.texts(activity.window.decorView).contains(AppHost.city.name))
        // findViewHolderForAdapterPosition only returns holders that are laid out, so the list is
        // measured and given a 1000 by 2000 box by hand.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.background_location_list).performClick()
        AppHost.clickDialogButton("Next")
        // The wait's result is not asserted here; citiesShownAndOneChosen checks the stored city
        // itself.
        AppHost.idleUntil { LocationPref.city != null }
    }

    @Test
    fun citiesShownAndOneChosen() {
        chooseFirstCity(AppHost.launch().get())
        assertEquals(AppHost.city.name, LocationPref.city?.name)
    }

    /** Clicks the nearest clickable view holding the text, as a tap does. */
    private fun MainActivity.tap(text: String) {
        var view = AppHost.find(window.decorView, text)
        // Climbs from the text's view to its first clickable ancestor; a missing text fails at the
        // !!, and reaching a parent that is not a View fails the cast.
        while (!view!!.isClickable) view = view.parent as View
        view.performClick()
        // The never-true condition turns this into a plain one-second wait for the click's work to
        // run.
        AppHost.idleUntil(1000) { false }
    }

    @Test
    @Config(qualifiers = "w360dp-h1200dp-xhdpi")
    fun newUserUnderTheBottomMenuGetsItsTabsReachesMoreAndCallsUs() {
        val settings = AppHost.server.state["settings"].asJsonObject
        // The server answers with this template after the city choice, switching the app to the
        // bottom menu.
        settings.addProperty("template", "MENU_BOTTOM")
        try {
            val activity = AppHost.launch().get()
            chooseFirstCity(activity)
            // The template comes with the registration after the city choice: the tabs follow it at once.
            val bar = activity.findViewById<View>(R.id.mainBottomMenu)
            // Waits for the bar to be shown with its More tab, since the template only arrives
            // after the registration.
            assertTrue(AppHost.idleUntil(3000) { bar.isShown && AppHost.find(bar, "More") != null })
            activity.tap("Pickup")
            activity.tap("Shawarma at the station")
            AppHost.find(bar, "More")!!.performClick()
            assertTrue(AppHost.idleUntil { AppHost.find(activity.window.decorView, "Call us") != null })
            assertTrue(activity.currentFragment is AdditionalMenuFragment)
            // "Call us" asks as the launcher shortcut does.
            activity.tap("Call us")
            assertTrue(ShadowDialog.getLatestDialog()!!.isShowing)
            assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Call this number?\n+78793400202"))
        } finally {
            // Put back so later tests against the same server get the side menu again.
            settings.addProperty("template", "SIDE_MENU")
        }
    }
}
