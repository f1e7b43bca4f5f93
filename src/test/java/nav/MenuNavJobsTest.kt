/*
 * Checks navigation into the sections from three entry points: the side menu and toolbar burger,
 * launcher shortcuts with their intent extras, and push notifications whose content intent
 * relaunches MainActivity. Each section is identified by the type of activity.currentFragment and,
 * where checked, the toolbar title. Every test first chooses station pickup.
 */
package nav

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ShortcutManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.drawerlayout.widget.DrawerLayout
import app.notification.PushMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.App
import com.norneno.presentation.base.view.toolbar.FSToolbar
import com.norneno.presentation.feature.main.activity.MainActivity
import history.HistoryListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.NorneNo.EssentukiShawerma.R
import sales.SalesFragment
import testing.AppHost
import ui.menu.MenuFragment

/** J2 (side menu opens the sections, burger opens it) and J3 (launcher shortcuts and push extras). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MenuNavJobsTest {

    @Before
    fun chooseCity() = AppHost.chooseStationPickup()

    private fun MainActivity.openSection(title: String) {
        (AppHost.find(findViewById(R.id.mainSideMenuList), title)!!.parent as View).performClick()
        AppHost.idleUntil(1000) { false }
    }

    /**
     * Depth-first search from the current fragment's view for the first FSToolbar, or null if
     * there is none.
     */
    private fun MainActivity.toolbar(root: View? = currentFragment!!.view): FSToolbar? = when (root) {
        is FSToolbar -> root
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { toolbar(root.getChildAt(it)) }
        else -> null
    }

    /** Clicks the nearest clickable view holding the text, as a tap does. */
    private fun MainActivity.tap(text: String) {
        var view = AppHost.find(currentFragment!!.requireView(), text)
        // Climbs to the first clickable ancestor; if there is none, view ends as null and the !!
        // fails the test.
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
        AppHost.idleUntil(500) { false }
    }

    @Test
    fun sideMenuOpensEverySectionAndBurgerOpensIt() {
        val activity = AppHost.launch().get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.mainDrawer)
        // Its result is ignored; the next assert reports a missing title.
        AppHost.idleUntil { activity.toolbar()?.title == "Menu" }
        assertEquals("Menu", activity.toolbar()!!.title)
        // The system back collapses an expanded category; the burger opens the side menu even then.
        activity.tap("Shawarma")
        assertTrue(AppHost.idleUntil { AppHost.find(activity.window.decorView, "Chicken shawarma") != null })
        // Back after a category is expanded must leave the drawer closed.
        activity.onBackPressedDispatcher.onBackPressed()
        AppHost.idleUntil(500) { false }
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        activity.tap("Shawarma")
        // The toolbar's navigationView is clicked, and the drawer is checked right after without
        // idling.
        activity.toolbar()!!.navigationView!!.performClick()
        assertTrue(drawer.isDrawerOpen(Gravity.START))
        val texts = AppHost.texts(activity.findViewById(R.id.mainSideMenuList))
        assertTrue(texts.toString(), texts.containsAll(listOf("Menu", "Sales", "Basket", "Order history", "Profile", "Reviews", "About us")))
        activity.openSection("Sales")
        assertTrue(activity.currentFragment is SalesFragment)
        assertEquals("Sales", activity.toolbar()!!.title)
        activity.openSection("Order history")
        assertTrue(activity.currentFragment is HistoryListFragment)
        // "Go to menu" of the empty basket opens the menu as the root: its burger opens the side menu.
        activity.openSection("Basket")
        activity.tap("Go to menu")
        assertTrue(activity.currentFragment is MenuFragment)
        activity.toolbar()!!.navigationView!!.performClick()
        assertTrue(drawer.isDrawerOpen(Gravity.START))
    }

    @Test
    fun shortcutsInstalledAndTheirExtrasOpenTheSection() {
        val context = App.instance
        AppHost.launch()
        val ids = context.getSystemService(ShortcutManager::class.java).dynamicShortcuts.map { it.id }
        // After launch exactly these four dynamic shortcut ids must exist, in any order.
        assertEquals(setOf("idMENU", "idSALE", "idORDER_HISTORY", "idPHONE"), ids.toSet())
        // Reproduces a shortcut launch: EXTRA_TYPE_ITEM names the section and EXTRA_IS_SHORT_CUT
        // marks the source.
        val intent = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
            .putExtra("EXTRA_TYPE_ITEM", MenuTypeItem.SALE.name).putExtra("EXTRA_IS_SHORT_CUT", true)
        val activity = AppHost.launch(intent).get()
        assertTrue(activity.currentFragment is SalesFragment)
    }

    @Test
    fun pushNotificationOpensItsSectionAndTheNewTokenGoesOut() {
        val service = Robolectric.setupService(PushMessagingService::class.java)
        service.onNewToken("device-token-1")
        val manager = shadowOf(App.instance.getSystemService(NotificationManager::class.java))
        fun tap(section: String): Any? {
            // Delivers a data message for the section, reads the notification posted under
            // PUSH_ID, and launches the intent saved in its content PendingIntent.
            service.onMessageReceived(RemoteMessage(mapOf("title" to "Order", "body" to "On its way", "channel" to "orders", "section" to section, "type" to "ORDER")))
            val notification = manager.getNotification(PushMessagingService.PUSH_ID)
            assertEquals("Order", notification.extras.getString(Notification.EXTRA_TITLE))
            return AppHost.launch(shadowOf(notification.contentIntent).savedIntent).get().currentFragment
        }
        assertTrue(tap("ORDER_HISTORY") is HistoryListFragment)
        assertTrue(tap("SALE") is SalesFragment)
        // A LOTTERY section is expected to land on the menu.
        assertTrue(tap("LOTTERY") is MenuFragment)
        // The token given to onNewToken must reach the server, stored under the app's UUID.
        assertEquals("device-token-1", AppHost.server.deviceTokens[SettingsPref.applicationUUID])
    }
}
