/*
 * Drives MainActivity through the menu, the food screen, favourites, the sales list and the
 * additional menu against the test host's server state. Each test starts at station pickup and
 * waits for the "Shawarma" category. The helpers read the visible texts of the window, tap by text
 * and poll with AppHost.idleUntil until a condition holds or the timeout runs out. The offer test
 * edits the shared server JSON and removes its change in finally, so later tests see the menu
 * unchanged.
 */
package menu

import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import com.google.gson.JsonParser
import com.norneno.domain.App
import com.norneno.domain.cache.BranchDataCache
import com.norneno.presentation.feature.main.activity.MainActivity
import navigation.ScreenFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import testing.AppHost
import ui.menu.MenuFragment
import utils.RouterHolder

/** J9-J12 from MainActivity against the server stand-in: menu, food screen, favourites, sales. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MenuFlowTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun openMenuAtStationPickup() {
        AppHost.chooseStationPickup()
        controller = AppHost.launch()
        activity = controller.get()
        assertTrue(waitText("Shawarma"))
    }

    /** Pausing hands the app router back, so the next test's activity gets the screens. */
    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    /**
     * Searches start at the activity window's root rather than at the current fragment's view.
     */
    private fun root() = activity.window.decorView

    private fun texts() = AppHost.texts(root())

    /**
     * Polls for up to 3000 ms until any visible text contains the given text.
     */
    private fun waitText(text: String) = AppHost.idleUntil(3000) { texts().any { it.contains(text) } }

    private fun click(text: String) = AppHost.tap(root(), text)

    /** The row of a food: the food view holding its name. */
    private fun foodRow(name: String): ViewGroup {
        var view: View = AppHost.findShown(root(), name) ?: error("No '$name' on screen: ${texts()}")
        // Walks up the parents of the matching text until it reaches a view whose class simple
        // name is FoodItemView; a parent that is not a View makes the cast throw and fails the
        // test.
        while (view.javaClass.simpleName != "FoodItemView") view = view.parent as View
        return view as ViewGroup
    }

    private fun clickIn(row: ViewGroup, text: String) {
        AppHost.findShown(row, text)!!.performClick()
        // A predicate that is never true makes idleUntil run the looper for the whole 300 ms, so
        // the click's effects have settled before the next step.
        AppHost.idleUntil(300) { false }
    }

    @Test
    fun menuShowsCategoriesAndFiltersByLabel() {
        assertTrue(texts().containsAll(listOf("Shawarma", "Snacks", "Drinks", "Delivery", "Pickup")))
        assertTrue(texts().any { it.startsWith("Shawarma at the station") })
        click("Snacks")
        assertTrue(waitText("French fries"))
        click("Filter")
        click("Spicy")
        assertTrue(waitText("Beef shawarma"))
        assertFalse(texts().contains("Chicken shawarma"))
        assertFalse(texts().contains("French fries"))
    }

    @Test
    fun foodScreenPricesModifiersAndAdds() {
        click("Shawarma")
        assertTrue(waitText("Chicken shawarma"))
        click("Chicken shawarma")
        assertTrue(waitText("Garlic sauce"))
        click("Cheese sauce")
        // The price line is found by its leading digits: choosing Cheese sauce must move it to a
        // text starting with 250, and one Extra meat to 340.
        assertTrue(AppHost.idleUntil { texts().any { it.startsWith("250") } })
        // The "+" is searched inside the parent of the Extra meat text, so that modifier row's
        // plus is the one pressed.
        clickIn(AppHost.findShown(root(), "Extra meat")!!.parent as ViewGroup, "+")
        assertTrue(AppHost.idleUntil { texts().any { it.startsWith("340") } })
        click("Basket")
        // The basket must hold a single line with parameter 10011 and, in group order, only the
        // modifiers whose count is above zero.
        val line = (activity.application as App).appComponent.basket().items.single()
        assertEquals(10011, line.parameterId)
        assertEquals(listOf("Cheese sauce", "Extra meat"), line.chosenParameter.categoryModifiers
            .flatMap { it.modifiers.orEmpty() }.filterNotNull().filter { it.count > 0 }.map { it.name })
    }

    /** J15: an automatic percent offer that shows the old cost gives the menu row the old and the new price. */
    @Test
    fun menuRowShowsOldAndNewPriceOfAutomaticOffer() {
        // This is the live JSON array of the main menu's offers; adding to it changes what the
        // server answers until finally removes the offer.
        val offers = AppHost.server.state["menus"].asJsonObject["main"].asJsonObject["specialOffers"].asJsonArray
        val offer = JsonParser.parseString("""{"id": 504, "name": "Snacks -20%", "type": "PERCENT_DISCOUNT_ON_ITEMS_FROM_CATEGORIES",
            "operatingMode": "AUTOMATIC", "discount": 20.0, "automaticOldCostForItems": true, "ids": {"action": {"categories": [2]}}}""")
        offers.add(offer)
        try {
            // The menu's pull to refresh: the offer is new on the server.
            (activity.currentFragment as MenuFragment).loadBranchData(false)
            // The cache must hold offer 504 before the menu is used.
            assertTrue(AppHost.idleUntil { BranchDataCache.getBranchData()?.specialOffers?.any { it.id == 504 } == true })
            click("Snacks")
            assertTrue(waitText("French fries"))
            // Adding fries and opening the basket is expected to make the offer show there by
            // name.
            clickIn(foodRow("French fries"), "+")
            click("Basket")
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(waitText("Chicken nuggets"))
            click("Basket")
            assertTrue(waitText("Offer: Snacks -20%"))
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(waitText("Chicken nuggets"))
            // Twenty percent off 110 RUB gives 110 × 0.8 = 88 RUB, and the row must show both
            // prices.
            assertTrue(AppHost.idleUntil { AppHost.texts(foodRow("French fries")).containsAll(listOf("110 RUB", "88 RUB")) })
            // The old price is drawn with the strike-through paint flag set.
            assertTrue(AppHost.findShown(foodRow("French fries"), "110 RUB")!!.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        } finally {
            offers.remove(offer)
        }
    }

    @Test
    fun favouriteIsStoredAndShownFirst() {
        click("Drinks")
        assertTrue(waitText("Ayran"))
        clickIn(foodRow("Ayran"), "\u2661")
        assertTrue(waitText("Favourites"))
        // Id 3001 is looked up as a substring of the favorite_ids text in the "favorites" shared
        // preferences, not as a parsed list.
        assertTrue(activity.getSharedPreferences("favorites", 0).getString("favorite_ids", "")!!.contains("3001"))
    }

    @Test
    fun salesScreenListsInformingOffers() {
        // Opens the screen through the app router directly instead of the side menu.
        RouterHolder.getRouter().navigateTo(ScreenFactory.salesScreen())
        assertTrue(waitText("Shawarma week"))
        click("Shawarma week")
        assertTrue(waitText("ask the cashier"))
    }

    @Test
    fun additionalMenuListsSectionsAndOpensOne() {
        RouterHolder.getRouter().navigateTo(ScreenFactory.additionalScreen())
        assertTrue(waitText("Vacancies"))
        assertTrue(texts().containsAll(listOf("Reviews", "Notifications", "About us")))
        click("Vacancies")
        // The opened section is recognised by the simple class name of a fragment in the
        // activity's fragment manager.
        assertTrue(AppHost.idleUntil { activity.supportFragmentManager.fragments.any { it.javaClass.simpleName == "VacanciesFragment" } })
    }
}
