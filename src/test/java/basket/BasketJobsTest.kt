/*
 * Robolectric tests of the basket screen, run on a district that start() builds. The district is
 * open all seven days, uses the server's minimum sum and has its menu loaded fresh, and the basket
 * is filled by parameter id. Each test then clicks views found by text or id. It waits with
 * AppHost.idleUntil for the basket model, the totals shown or the latest dialog to change. The
 * search helpers only see shown views: withText walks the tree depth first for an exact text
 * match, and dialogRoot only looks at the latest dialog while it is showing.
 */
package basket

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.dto.locations.City
import com.norneno.data.dto.locations.District
import com.norneno.data.pref.LocationPref
import com.norneno.domain.App
import com.norneno.domain.Basket
import com.norneno.domain.cache.BranchDataCache
import com.norneno.domain.managers.OrderManager
import com.norneno.domain.managers.SumManager
import com.norneno.presentation.base.view.toolbar.FSToolbar
import com.norneno.presentation.feature.main.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import ru.NorneNo.EssentukiShawerma.R
import testing.AppHost
import ui.menu.MenuFragment

/** J14-J18: the basket screen, the server's offers and gifts, promo codes and the minimum sum, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class BasketJobsTest {
    private lateinit var activity: MainActivity
    private lateinit var basket: Basket

    /** A district open all day, its menu loaded, and the basket holding these parameters (id to count). */
    private fun start(district: Int, vararg lines: Pair<Int, Int>) {
        AppHost.server
        // Seven identical days, each one interval from 00:00 to 24:00, so no test depends on the
        // clock.
        val allDay = List(7) { "[{\"start\": \"00:00\", \"end\": \"24:00\"}]" }.joinToString(",")
        // The server must know the district (!!); a missing minSum becomes 0.0, which means no
        // minimum.
        val minSum = AppHost.server.branch(district)!!["minSum"]?.asDouble ?: 0.0
        val branch = Gson().fromJson("{\"id\": $district, \"name\": \"D\", \"minSum\": $minSum, \"workTime\": {\"days\": [$allDay]}}", District::class.java)
        LocationPref.city = City(10, "Essentuki", districts = listOf(branch))
        LocationPref.district = branch
        // The cache outlives a test (a rules test may have filled it): only this district's own load counts.
        BranchDataCache.clear()
        activity = AppHost.launch().get()
        // The basket lines below are taken from this loaded menu, so the test waits for it.
        assertTrue(AppHost.idleUntil(3000) { BranchDataCache.branchData != null })
        basket = (activity.application as App).appComponent.basket()
        // Empties the app's basket so only the lines given here are in it.
        basket.clear(true)
        lines.forEach { (id, count) ->
            val food = BranchDataCache.branchData!!.getItems()!!.first { f -> f.parameters!!.any { it.parameterId == id } }
            basket.addItem(CartItem(food, food.parameters!!.first { it.parameterId == id }, count))
        }
        activity.openMenuItem(MenuTypeItem.BASKET, false)
        assertTrue(shows("Total:"))
    }

    private fun texts() = AppHost.texts(activity.window.decorView)

    /**
     * True once any shown text contains the given text as a part, within 3 seconds.
     */
    private fun shows(text: String) = AppHost.idleUntil(3000) { texts().any { text in it } }

    private fun dialogRoot() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView

    private fun dialogShows(text: String) = AppHost.idleUntil(3000) { dialogRoot()?.let { AppHost.texts(it) }.orEmpty().any { text in it } }

    private fun withText(root: View?, text: String): View? = when (root) {
        is TextView -> root.takeIf { it.text?.toString() == text && it.isShown }
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { withText(root.getChildAt(it), text) }
        else -> null
    }

    /**
     * Fails with the text as its message if performClick returned false; a missing view fails at
     * the !!.
     */
    private fun clickInDialog(text: String) = assertTrue(text, withText(dialogRoot(), text)!!.performClick())

    private fun click(id: Int) = assertTrue(activity.findViewById<View>(id).performClick())

    private fun string(id: Int) = activity.getString(id)

    @Test
    fun plusMinusRemoveClearAndEmptyStateOpensTheMenu() {
        // Two of the first line at 220 and one of the second at 110 make 550; one more of the
        // first gives 770; after the minus click and the first line's removal, 110 is left.
        start(101, 10011 to 2, 20011 to 1)
        assertTrue(shows("Total: 550 ₽"))
        // The first + found depth first belongs to the first line, whose count is then checked.
        assertTrue(withText(activity.window.decorView, "+")!!.performClick())
        AppHost.idleUntil { basket.items.first().count == 3 }
        assertEquals(3, basket.items.first().count)
        assertTrue(shows("Total: 770 ₽"))
        assertTrue(withText(activity.window.decorView, "−")!!.performClick())
        assertTrue(AppHost.idleUntil { basket.items.first().count == 2 })
        // findViewById returns the first remove button, the one of the first line.
        click(R.id.basket_item_remove)
        assertTrue(AppHost.idleUntil { basket.items.size == 1 })
        assertTrue(shows("Total: 110 ₽"))

        // The toolbar's delete action asks first, then empties the basket.
        val toolbar = activity.findViewById<FSToolbar>(R.id.basket_toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.last { it is android.widget.ImageView }.performClick()
        assertTrue(dialogShows(string(R.string.basket_clean_confirm)))
        clickInDialog(string(R.string.general_yes))
        assertTrue(AppHost.idleUntil { basket.isEmpty })
        assertTrue(shows(string(R.string.basket_empty_title)))
        // The empty state's button leads to the menu screen.
        assertTrue(withText(activity.window.decorView, string(R.string.basket_empty_button))!!.performClick())
        assertTrue(AppHost.idleUntil { activity.supportFragmentManager.fragments.any { it is MenuFragment } })
    }

    @Test
    fun promoCodeCheckedAppliedExplainedAndDeleted() {
        // Two lines at 220 give 440; SHAWA10 takes 10%, so 396, and deleting the code brings back
        // 440.
        start(101, 10011 to 2)
        activity.findViewById<EditText>(R.id.basket_footer_promo).setText("NOPE")
        click(R.id.basket_footer_promo_apply)
        // An unknown code is refused with the server's error text.
        assertTrue(dialogShows(string(R.string.server_error_172)))
        ShadowDialog.getLatestDialog().dismiss()

        activity.findViewById<EditText>(R.id.basket_footer_promo).setText("SHAWA10")
        click(R.id.basket_footer_promo_apply)
        assertTrue(dialogShows(string(R.string.special_offer_promo_code_added)))
        ShadowDialog.getLatestDialog().dismiss()
        assertTrue(basket.havePromoCode("SHAWA10"))
        assertTrue(shows("Total: 396 ₽"))
        // The model's total must agree with the screen.
        assertEquals(396.0, SumManager.getTotalPrice(basket, 0.0), 0.001)

        click(R.id.offer_promo_info)
        assertTrue(dialogShows("10% off the whole order."))
        ShadowDialog.getLatestDialog().dismiss()

        // This delete button removes the promo code, after a confirmation that names the code.
        click(R.id.basket_item_delete)
        assertTrue(dialogShows("SHAWA10"))
        clickInDialog(string(R.string.general_yes))
        assertTrue(AppHost.idleUntil { !basket.havePromoCode("SHAWA10") })
        assertTrue(shows("Total: 440 ₽"))
    }

    @Test
    fun serverGiftOfferOffersItsGiftWithinTheQuota() {
        // Four of item 10021 reach the offer's sum; the gift adds nothing, so the total stays at
        // 1080, four units of 270.
        start(101, 10021 to 4)
        // The automatic offer 501 gives fries for an order from 1000: the basket offers the gift.
        assertTrue(shows(string(R.string.basket_choose_gift)))
        // The parent of the gift text takes the click.
        assertTrue(withText(activity.window.decorView, string(R.string.basket_choose_gift))!!.let { (it.parent as View).performClick() })
        assertTrue(dialogShows("French fries"))
        // The clickable row sits three levels above the gift's name in the dialog.
        assertTrue(withText(dialogRoot(), "French fries")!!.let { (it.parent.parent.parent as View).performClick() })
        clickInDialog(string(R.string.menu_add))
        assertTrue(AppHost.idleUntil { basket.items.any { it.isFreeItem && it.offerId == 501 } })
        assertEquals(1080.0, SumManager.getTotalPrice(basket, 0.0), 0.001)
        assertTrue(shows(string(R.string.present)))
        // Once a gift of the offer is in the basket, the choose-gift row is gone.
        assertFalse(texts().contains(string(R.string.basket_choose_gift)))
    }

    @Test
    fun checkoutUnderTheMinimumSumShowsWhatIsMissing() {
        // District 102 with one line of 220: canProcessOrder refuses and shows a dialog naming 480
        // ₽, the amount the test expects to be missing.
        start(102, 10011 to 1)
        assertFalse(OrderManager(basket).canProcessOrder(activity))
        assertTrue(dialogShows(activity.getString(R.string.basket_min_sum_error, "480 ₽")))
        // The dialog's button leads to the menu.
        clickInDialog(string(R.string.general_go_to_menu))
        assertTrue(AppHost.idleUntil { activity.supportFragmentManager.fragments.any { it is MenuFragment } })
    }
}
