package menu

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norneno.domain.App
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

    private fun root() = activity.window.decorView

    private fun texts() = AppHost.texts(root())

    private fun waitText(text: String) = AppHost.idleUntil(3000) { texts().any { it.contains(text) } }

    /** The last shown view with the text: the one of the screen on top. */
    private fun find(view: View, text: String): TextView? = when {
        view is TextView && view.isShown && view.text.toString() == text -> view
        view is ViewGroup -> (view.childCount - 1 downTo 0).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Clicks the nearest clickable view holding the text. */
    private fun click(text: String) {
        var view: View? = find(root(), text) ?: error("No '$text' on screen: ${texts()}")
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
        AppHost.idleUntil(300) { false }
    }

    /** The row of a food: the food view holding its name. */
    private fun foodRow(name: String): ViewGroup {
        var view: View = find(root(), name) ?: error("No '$name' on screen: ${texts()}")
        while (view.javaClass.simpleName != "FoodItemView") view = view.parent as View
        return view as ViewGroup
    }

    private fun clickIn(row: ViewGroup, text: String) {
        find(row, text)!!.performClick()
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
        assertTrue(AppHost.idleUntil { texts().any { it.startsWith("250") } })
        clickIn(find(root(), "Extra meat")!!.parent as ViewGroup, "+")
        assertTrue(AppHost.idleUntil { texts().any { it.startsWith("340") } })
        click("Basket")
        val line = (activity.application as App).appComponent.basket().items.single()
        assertEquals(10011, line.parameterId)
        assertEquals(listOf("Cheese sauce", "Extra meat"), line.chosenParameter.categoryModifiers
            .flatMap { it.modifiers.orEmpty() }.filterNotNull().filter { it.count > 0 }.map { it.name })
    }

    @Test
    fun favouriteIsStoredAndShownFirst() {
        click("Drinks")
        assertTrue(waitText("Ayran"))
        clickIn(foodRow("Ayran"), "\u2661")
        assertTrue(waitText("Favourites"))
        assertTrue(activity.getSharedPreferences("favorites", 0).getString("favorite_ids", "")!!.contains("3001"))
    }

    @Test
    fun salesScreenListsInformingOffers() {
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
        assertTrue(AppHost.idleUntil { activity.supportFragmentManager.fragments.any { it.javaClass.simpleName == "VacanciesFragment" } })
    }
}
