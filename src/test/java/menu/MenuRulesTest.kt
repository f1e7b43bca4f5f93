/*
 * Exercises the ModifiersManager rules on hand-built CategoryModifiers groups, the PriceCalculator
 * total, the offer popup layout in each orientation, and the category tree built by
 * ReformatFoodsInCategoriesManager. The unit-style tests change modifier counts in place through
 * the manager and then read them back. Only the food-screen test runs the full activity: it edits
 * the shared server menu JSON and puts it back in finally.
 */
package menu

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonParser
import com.norneno.data.dto.foods.CategoryFood
import com.norneno.data.dto.foods.CategoryModifiers
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.foods.FoodParameter
import com.norneno.data.dto.foods.Modifier
import com.norneno.data.dto.foods.SelectType
import com.norneno.domain.cache.BranchDataCache
import com.norneno.domain.managers.ModifiersManager
import com.norneno.domain.managers.menu.ReformatFoodsInCategoriesManager
import offers.SpecialOfferView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import pricing.PriceCalculator
import ru.NorneNo.EssentukiShawerma.R
import testing.AppHost

/** Modifier group rules (select types, minimum and maximum) and the menu category tree. */
@RunWith(RobolectricTestRunner::class)
class MenuRulesTest {
    /**
     * Builds group 1 with one modifier per given cost. Modifier ids start at 1, and names follow
     * the index as M0, M1 and so on. A maximum of 0 is passed on unchanged, and the ALL_ONE test
     * below still takes two options with it.
     */
    private fun group(type: SelectType, min: Int = 0, max: Int = 0, vararg costs: Double) = CategoryModifiers().apply {
        id = 1
        name = "Group"
        selectType = type
        minCount = min
        maxCount = max
        modifiers = costs.mapIndexed { i, c -> Modifier().apply { id = i + 1; name = "M$i"; cost = c } }
    }

    /**
     * Returns the non-null modifier at index i; a null list or entry throws.
     */
    private fun CategoryModifiers.m(i: Int) = modifiers!![i]!!

    /**
     * The callback that the manager calls take; these tests ignore it.
     */
    private val noop = {}

    @Test
    fun oneOneKeepsOneChoice() {
        val g = group(SelectType.ONE_ONE, 1, 1, 0.0, 30.0)
        // A required group with nothing chosen gives a non-null check result, and after a choice
        // it gives null.
        assertNotNull(ModifiersManager.checkModifiers(listOf(g)))
        assertNull(ModifiersManager.addModifier(g, g.m(0), noop))
        // In ONE_ONE, choosing the second option moves the single count off the first, which
        // leaves the counts at 0 and 1.
        assertNull(ModifiersManager.addModifier(g, g.m(1), noop))
        assertEquals(listOf(0, 1), g.modifiers!!.map { it!!.count })
        assertNull(ModifiersManager.checkModifiers(listOf(g)))
    }

    @Test
    fun unlimitedGroupsStopAtTheirMaximum() {
        val g = group(SelectType.ALL_UNLIMITED, 0, 3, 90.0, 40.0)
        // Adds options 0, 1, 0 (index it % 2) up to the maximum of 3, and each call must return
        // null.
        repeat(3) { assertNull(ModifiersManager.addModifier(g, g.m(it % 2), noop)) }
        // A fourth choice beyond maxCount 3 gets a non-null answer and is not counted.
        assertNotNull(ModifiersManager.addModifier(g, g.m(1), noop))
        assertEquals(3, g.selectedCount)
        // Option 0 held two of the three; removing it once leaves 1.
        ModifiersManager.removeModifier(g.m(0), noop)
        assertEquals(1, g.m(0).count)
    }

    /** The food screen keeps a group's maximum, also after the parameter is switched: the third option is refused. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun foodScreenRefusesAnOptionPastTheGroupMaximum() {
        // Edits the server's main menu JSON in place: it adds group 3 (at most two choices) and
        // puts it first in the group list of every parameter of item 1001.
        val menu = AppHost.server.state["menus"].asJsonObject["main"].asJsonObject
        val group = JsonParser.parseString("""{"id": 3, "name": "Vegetables", "selectType": "ALL_ONE", "minCount": 1, "maxCount": 2,
            "modifiers": [{"id": 31, "name": "Tomato"}, {"id": 32, "name": "Cucumber"}, {"id": 33, "name": "Onion"}]}""")
        val parameters = menu["items"].asJsonArray.map { it.asJsonObject }.first { it["id"].asInt == 1001 }["parameters"].asJsonArray
        menu["modifiers"].asJsonArray.add(group)
        parameters.forEach { it.asJsonObject.add("modifiersGroupsId", JsonParser.parseString("[3, 1, 2]")) }
        try {
            AppHost.chooseStationPickup()
            val root = AppHost.launch().get().window.decorView
            // The menu shown first may be an earlier test's; the group comes with the server's answer.
            assertTrue(AppHost.idleUntil(3000) { BranchDataCache.getBranchData()?.modifiers?.any { it.id == 3 } == true })
            // Taps each text in turn once it appears: the category, the food, the parameter, then
            // three vegetables, where the third goes past maxCount 2.
            listOf("Shawarma", "Chicken shawarma", "Large 500 g", "Tomato", "Cucumber", "Onion").forEach { text ->
                assertTrue(AppHost.idleUntil(3000) { AppHost.findShown(root, text) != null })
                AppHost.tap(root, text)
            }
            assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("You can choose at most 2 in \"Vegetables\""))
            // The joined row texts must match the expected sequence, with Onion's mark different
            // from the other two.
            assertTrue(AppHost.texts(root).joinToString().contains("Tomato, \u2713, Cucumber, \u2713, Onion, \u25CB"))
        } finally {
            menu["modifiers"].asJsonArray.remove(group)
            // Puts the group list [1, 2] back on every parameter.
            parameters.forEach { it.asJsonObject.add("modifiersGroupsId", JsonParser.parseString("[1, 2]")) }
        }
    }

    @Test
    fun allOneTakesEachOptionOnceAndOneUnlimitedOneKind() {
        val all = group(SelectType.ALL_ONE, 0, 0, 10.0, 20.0)
        ModifiersManager.addModifier(all, all.m(0), noop)
        ModifiersManager.addModifier(all, all.m(0), noop)
        ModifiersManager.addModifier(all, all.m(1), noop)
        assertEquals(listOf(1, 1), all.modifiers!!.map { it!!.count })

        val one = group(SelectType.ONE_UNLIMITED, 0, 0, 10.0, 20.0)
        // ModifiersManager is called without an instance, so this flag outlives a single test and
        // is reset before the ONE_UNLIMITED checks.
        ModifiersManager.setOneUnlimitedShowed(false)
        ModifiersManager.addModifier(one, one.m(0), noop)
        ModifiersManager.addModifier(one, one.m(0), noop)
        // In ONE_UNLIMITED, M0 is taken twice and then M1 replaces it, with a non-null answer and
        // counts of 0 and 1.
        assertNotNull(ModifiersManager.addModifier(one, one.m(1), noop))
        assertEquals(listOf(0, 1), one.modifiers!!.map { it!!.count })
    }

    @Test
    fun requiredSingleOptionIsChosenAndPriced() {
        val sauce = group(SelectType.ONE_ONE, 1, 1, 15.0)
        // A required ONE_ONE group with a single option gets that option chosen automatically.
        ModifiersManager.applyOneOneRequiredModifiers(listOf(sauce))
        assertEquals(1, sauce.m(0).count)
        val food = Food().apply {
            parameters = listOf(FoodParameter().apply { parameterId = 1; cost = 200.0; categoryModifiers = listOf(sauce) })
            modifierCount = 2
        }
        assertTrue(food.chosenParameter.isContainOnlyOneOneReqModifiers)
        // The expected total works out as (200 parameter cost + 15 sauce) × modifierCount 2 = 430.
        assertEquals(430.0, PriceCalculator.calculate(food, listOf(sauce)), 0.001)
    }

    /** The offer popup of the menu holds the landscape layout (its description height-limited) only in landscape. */
    @Test
    fun offerPopupLayoutFollowsTheOrientation() {
        fun limited(): Boolean {
            // A new activity is built on each call, so the layout is inflated under the current
            // qualifiers; only the landscape one holds offerDescriptionContainer.
            val activity = Robolectric.buildActivity(AppCompatActivity::class.java).get().apply { setTheme(R.style.AppTheme_Light) }
            return SpecialOfferView(activity).findViewById<View>(R.id.offerDescriptionContainer) != null
        }
        assertFalse(limited())
        // "+land" adds landscape on top of the qualifiers already set.
        RuntimeEnvironment.setQualifiers("+land")
        assertTrue(limited())
    }

    private fun food(id: Int, category: Int, vararg labels: Int) = Food().apply {
        this.id = id
        name = "F$id"
        categoryId = category
        this.labels = labels.toList()
        // Each food gets one parameter whose id is ten times the food id.
        parameters = listOf(FoodParameter().apply { parameterId = id * 10 })
    }

    private fun category(id: Int, parent: Int? = null) = CategoryFood().apply { this.id = id; name = "C$id"; parentId = parent }

    @Test
    fun categoriesGetTheirFoodsChildrenAndFavourites() {
        val items = listOf(food(1, 1), food(2, 2, 7), food(3, 3))
        val categories = listOf(category(1), category(2, 1), category(3), category(4))
        val manager = ReformatFoodsInCategoriesManager()

        // Favourite id 3 yields a custom category first. Category 2, whose parent is 1, appears
        // only as a child of 1, and category 4, which has no foods, is absent; this gives
        // FAVORITES_ID, 1, 3.
        val menu = manager.run(items, categories, listOf(3))
        assertEquals(listOf(ReformatFoodsInCategoriesManager.FAVORITES_ID, 1, 3), menu.categories.map { it.id })
        assertTrue(menu.categories[0].isCustom)
        assertEquals(listOf(3), menu.categories[0].foods.map { it.id })
        assertEquals(listOf(2), menu.categories[1].children.map { it.id })

        // Only food 2 carries label 7, so only its chain remains (category 1 with child 2), and no
        // favourites category appears although food 3 is a favourite.
        val labelled = manager.run(items, categories, listOf(3), labelId = 7)
        assertEquals(listOf(1), labelled.categories.map { it.id })
        assertEquals(listOf(2), labelled.categories[0].children.flatMap { it.foods }.map { it.id })
    }
}
