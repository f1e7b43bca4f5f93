/*
 * Robolectric tests of SpecialOfferManager's discount rules without any screen. setUp makes a
 * fresh Basket and a manager whose SpecialOfferChecker runs through the controller defined here.
 * applyToBasket loads the menu JSON into BranchDataCache with the given offers, adds the lines and
 * runs applyOffers. Prices are then read from SumManager, for one line or the whole basket. Offers
 * come from offer(), which fixes id 7, the name Offer and automatic mode, so the assertions refer
 * to those; tests that call setUp() again start over within the same method, and the next
 * applyToBasket replaces the branch cache.
 */
package basket

import org.robolectric.RuntimeEnvironment
import com.google.gson.Gson
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.cart.CartSpecialOffer
import com.norneno.data.dto.cart.CartSpecialOfferType
import com.norneno.data.dto.history.HistoryDiscount
import com.norneno.data.dto.history.HistoryDiscountType
import com.norneno.data.dto.history.HistorySpecialOffer
import com.norneno.data.dto.specialOffers.SpecialOffer
import com.norneno.data.dto.specialOffers.SpecialOfferError
import com.norneno.data.ws.response.BranchDataResponse
import com.norneno.data.ws.response.CheckSpecialOffersResponse
import com.norneno.domain.Basket
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.cache.BranchDataCache
import com.norneno.domain.command.BaseCommand
import com.norneno.domain.controller.IController
import com.norneno.domain.managers.SpecialOfferChecker
import com.norneno.domain.managers.SpecialOfferManager
import com.norneno.domain.managers.SumManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/** The discount rules of SpecialOfferManager as they land on basket lines and sums. */
@RunWith(RobolectricTestRunner::class)
class SpecialOfferRulesTest {
    private val gson = Gson()
    private lateinit var basket: Basket
    private lateinit var manager: SpecialOfferManager

    /** The server's online check answers every offer with no error. */
    private val controller = object : IController {
        @Suppress("UNCHECKED_CAST")
        override fun <T> execute(command: BaseCommand<T>, callback: BaseLoadCallback<T>, loadCache: Boolean) =
            callback.success(CheckSpecialOffersResponse() as T)
        override fun clearCache(userData: Boolean, otherData: Boolean) = Unit
        override fun resetAllSettings(clearUser: Boolean) = Unit
        override fun detach() = Unit
    }

    // A: 1 @100 (cat 1), B: 2 @60 (cat 1), C: 3 @40 (cat 2), D: 4 @200 (cat 3, no discount), G: 5 @0 gift
    private val menu = """{"items": [
        {"id": 1, "name": "A", "categoryId": 1, "parameters": [{"parameterId": 1, "cost": 100}], "cartSettings": {"discount": true, "minimumSum": true}},
        {"id": 2, "name": "B", "categoryId": 1, "parameters": [{"parameterId": 2, "cost": 60}], "cartSettings": {"discount": true, "minimumSum": true}},
        {"id": 3, "name": "C", "categoryId": 2, "parameters": [{"parameterId": 3, "cost": 40}], "cartSettings": {"discount": true, "minimumSum": true}},
        {"id": 4, "name": "D", "categoryId": 3, "parameters": [{"parameterId": 4, "cost": 200}], "cartSettings": {"discount": false, "minimumSum": false}},
        {"id": 5, "name": "G", "categoryId": 3, "parameters": [{"parameterId": 5, "cost": 90}], "cartSettings": {"discount": true, "minimumSum": true}}
        ], "categories": [{"id": 1, "name": "Shawarma"}, {"id": 2, "name": "Drinks"}]}"""

    @Before
    fun setUp() {
        basket = Basket()
        basket.clear(true)
        manager = SpecialOfferManager(RuntimeEnvironment.getApplication(), basket, SpecialOfferChecker(controller, basket))
    }

    /**
     * The caller's fields follow the fixed ones after a comma, so json must begin with a field.
     */
    private fun offer(json: String): SpecialOffer = gson.fromJson("{\"id\": 7, \"name\": \"Offer\", \"operatingMode\": \"AUTOMATIC\", $json}", SpecialOffer::class.java)

    /** Puts the offers in the branch data, fills the basket (parameter id to count) and applies the offers. */
    private fun applyToBasket(vararg offers: SpecialOffer, lines: Map<Int, Int>): List<SpecialOffer> {
        // The given offers replace any offers in the parsed menu.
        val data = gson.fromJson(menu, BranchDataResponse::class.java).apply { specialOffers = offers.toList() }
        BranchDataCache.branchData = data
        lines.forEach { (id, count) ->
            val food = data.getItems()!!.first { it.id == id }
            // Each food's chosenParameter is used; every item in this menu has a single parameter.
            basket.addItem(CartItem(food, food.chosenParameter, count))
        }
        var applied: List<SpecialOffer>? = null
        // applied!! relies on applyOffers calling back before it returns, which this controller
        // allows by answering within execute.
        manager.applyOffers("test") { applied = it }
        return applied!!
    }

    /**
     * The paid line of a parameter; gift lines of the same parameter are skipped.
     */
    private fun line(id: Int) = basket.items.first { it.parameterId == id && !it.isFreeItem }
    private fun total() = SumManager.getTotalPrice(basket, 0.0)

    @Test
    fun percentOnTheWholeOrderSkipsItemsWithoutDiscount() {
        // A: 2 × 100 = 200 less 10% is 180; D at 200 has discount false and stays 200, so the
        // total is 380.
        applyToBasket(offer("\"type\": \"PERCENT_DISCOUNT_ON_ALL_ORDER\", \"discount\": 10"), lines = mapOf(1 to 2, 4 to 1))
        assertEquals(180.0, SumManager.getPrice(line(1)), 0.001)
        assertEquals(200.0, SumManager.getPrice(line(4)), 0.001)
        assertEquals(380.0, total(), 0.001)
    }

    @Test
    fun fixedDiscountIsSpreadOverTheUnitsAndCappedAtTheirCost() {
        // 100 off for every 2 of B: 4 units give 2 applications, 50 per unit.
        applyToBasket(offer("\"type\": \"FIXED_DISCOUNT_ON_ITEMS\", \"discount\": 100, \"countItemsForCondition\": 2, \"ids\": {\"action\": {\"items\": [2]}}"),
            lines = mapOf(2 to 4))
        // forCount 4 and 50 per unit: the 200 taken from four units of 60 leaves 240 − 200 = 40.
        assertEquals(CartSpecialOffer("Offer", 4, 50.0, CartSpecialOfferType.DISCOUNT_FIXED, false, false), line(2).specialOffers.single())
        assertEquals(40.0, total(), 0.001)

        // 100 off each B (cost 60): the discount stops at the items' cost.
        setUp()
        // Without countItemsForCondition every B gets the discount, but at most its cost of 60, so
        // two B come to 0.
        applyToBasket(offer("\"type\": \"FIXED_DISCOUNT_ON_ITEMS\", \"discount\": 100, \"ids\": {\"action\": {\"items\": [2]}}"), lines = mapOf(2 to 2))
        assertEquals(60.0, line(2).specialOffers.single().discountAmount, 0.001)
        assertEquals(0.0, total(), 0.001)
    }

    @Test
    fun cheapestInCartAndNextItemTakeOnlyTheirUnits() {
        // One unit of a discountable line: D allows no discount.
        applyToBasket(offer("\"type\": \"PERCENT_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_IN_CART\", \"discount\": 50"), lines = mapOf(1 to 2, 4 to 1))
        assertEquals(1, line(1).specialOffers.single().forCount)
        assertTrue(line(4).specialOffers.isEmpty())
        assertEquals(350.0, total(), 0.001)

        // The cheapest line gets the discount: B at 60, not A at 100.
        setUp()
        // A at 100 and B at 60: B is halved, so 100 + 30 = 130.
        applyToBasket(offer("\"type\": \"PERCENT_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_IN_CART\", \"discount\": 50"), lines = mapOf(1 to 1, 2 to 1))
        assertTrue(line(1).specialOffers.isEmpty())
        assertEquals(130.0, total(), 0.001)

        // Every second C is half price: 5 bought give 2.
        setUp()
        // Five C at 40, every second halved: 5 / 2 gives 2 units, so 200 − 40 = 160.
        applyToBasket(offer("\"type\": \"PERCENT_DISCOUNT_ON_NEXT_ITEM\", \"discount\": 50, \"countItemsForCondition\": 2, \"ids\": {\"action\": {\"items\": [3]}}"),
            lines = mapOf(3 to 5))
        assertEquals(2, line(3).specialOffers.single().forCount)
        assertEquals(160.0, total(), 0.001)
    }

    @Test
    fun itemAndCategoryListsAndOneFromEach() {
        // Category 1 offers act on A and B, not on C.
        applyToBasket(offer("\"type\": \"PERCENT_DISCOUNT_ON_ITEMS_FROM_CATEGORIES\", \"discount\": 10, \"ids\": {\"action\": {\"categories\": [1]}}"),
            lines = mapOf(1 to 1, 2 to 1, 3 to 1))
        assertEquals(200.0 - 16.0, total(), 0.001)

        // One of each of A and B, 2 of each: a short B fails the whole offer.
        val eachOf = "\"type\": \"PERCENT_DISCOUNT_ON_ITEMS\", \"discount\": 10, \"oneItemFromConditions\": true, \"countItemsForCondition\": 2, \"ids\": {\"action\": {\"items\": [1, 2]}}"
        setUp()
        val applied = applyToBasket(offer(eachOf), lines = mapOf(1 to 3, 2 to 1))
        assertTrue(applied.isEmpty())
        assertTrue(basket.items.all { it.specialOffers.isEmpty() })
        setUp()
        applyToBasket(offer(eachOf), lines = mapOf(1 to 2, 2 to 2))
        assertEquals(320.0 - 32.0, total(), 0.001)
    }

    @Test
    fun useOnlyOneTimeLimitsTheDiscountedUnits() {
        // Three A, but only one unit at half price: 300 − 50 = 250.
        applyToBasket(offer("\"type\": \"PERCENT_DISCOUNT_ON_ITEMS\", \"discount\": 50, \"useOnlyOneTime\": true, \"ids\": {\"action\": {\"items\": [1]}}"),
            lines = mapOf(1 to 3))
        assertEquals(1, line(1).specialOffers.single().forCount)
        assertEquals(250.0, total(), 0.001)
    }

    @Test
    fun giftQuotaFollowsTheOrderSum() {
        // multipleSum 300 with 2 gifts each time: ten A make 1000, which holds 300 three whole
        // times, so 6 gifts.
        val gift = offer("\"type\": \"FREE_ITEM_TO_CHOOSE\", \"countItemsForAction\": 2, \"multipleSum\": 300, \"ids\": {\"action\": {\"items\": [5]}}")
        val applied = applyToBasket(gift, lines = mapOf(1 to 10))
        assertEquals(6, manager.getBasketMaxHaveFreeItems(gift))
        assertFalse(manager.isBasketHaveOfferFreeItems(gift))
        // The gift row offers it until a gift of the offer is in the basket.
        assertEquals(listOf(7), basket.getFreeItemOffersWithoutItemsInBasket().map { it.id })
        // Adds the action's items as six gifts; the total stays 1000, so gifts add nothing though
        // G costs 90.
        manager.addFreeItems(applied.single().ids!!.action!!.itemsCart!!.map { it.clone().apply { count = 6 } })
        assertTrue(manager.isBasketHaveOfferFreeItems(gift))
        assertTrue(basket.getFreeItemOffersWithoutItemsInBasket().isEmpty())
        assertEquals(1000.0, total(), 0.001)
    }

    @Test
    fun conditionsAreCheckedInTheirOrder() {
        // A fixed moment at 10:00; in the offers' day numbering its day counts as "1", as the two
        // day checks below show.
        val monday10 = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 14, 10, 0) }
        val base = "\"type\": \"PERCENT_DISCOUNT_ON_ALL_ORDER\", \"discount\": 10"
        // One A and no offers; the checks below call isSpecialOfferWork directly.
        applyToBasket(lines = mapOf(1 to 1))
        val strict = offer("$base, \"deliveryMethod\": \"PICKUP\", \"authorizedUsersEnabled\": true, \"daysOfWeek\": {\"days\": [\"2\"]}")
        // strict breaks three conditions and PICKUP is reported, so with these arguments the
        // delivery method is checked before authorization and days.
        assertEquals(SpecialOfferError.PICKUP, manager.isSpecialOfferWork(strict, false, false, monday10))
        // An error set by the online check is reported ahead of all the others.
        strict.onlineOfferError = SpecialOfferError.PROMO_REUSE
        assertEquals(SpecialOfferError.PROMO_REUSE, manager.isSpecialOfferWork(strict, false, false, monday10))

        // dateExpiration 0 has passed; with the third argument false the authorization fails
        // first, and with it true the date check is reached.
        val auth = offer("$base, \"authorizedUsersEnabled\": true, \"dateExpiration\": 0")
        assertEquals(SpecialOfferError.AUTHORIZED, manager.isSpecialOfferWork(auth, false, false, monday10))
        assertEquals(SpecialOfferError.DATE_WORK, manager.isSpecialOfferWork(auth, false, true, monday10))
        // Days "2" and "7" leave out the moment's day, so DAY_WORK; day "1" passes.
        assertEquals(SpecialOfferError.DAY_WORK, manager.isSpecialOfferWork(offer("$base, \"daysOfWeek\": {\"days\": [\"2\", \"7\"]}"), false, false, monday10))
        assertNull(manager.isSpecialOfferWork(offer("$base, \"daysOfWeek\": {\"days\": [\"1\"]}"), false, false, monday10))
        // 22:00 to 02:00 crosses midnight: 10:00 is outside it, 01:00 inside.
        val night = offer("$base, \"timePeriod\": {\"start\": \"22:00\", \"end\": \"02:00\"}")
        assertEquals(SpecialOfferError.TIME_WORK, manager.isSpecialOfferWork(night, false, false, monday10))
        monday10.set(Calendar.HOUR_OF_DAY, 1)
        assertNull(manager.isSpecialOfferWork(night, false, false, monday10))
    }

    @Test
    fun sumBoundsAreInclusiveAndNamedInTheError() {
        applyToBasket(lines = mapOf(1 to 1, 2 to 1))
        // A 100 + B 60 = 160 equals both bounds and passes, so both bounds are inclusive.
        val exact = offer("\"type\": \"PERCENT_DISCOUNT_ON_ALL_ORDER\", \"discount\": 10, \"fromSum\": 160, \"toSum\": 160")
        assertNull(manager.isSpecialOfferWork(exact))
        val above = offer("\"type\": \"PERCENT_DISCOUNT_ON_ALL_ORDER\", \"discount\": 10, \"fromSum\": 160.01, \"toSum\": 500")
        assertEquals(SpecialOfferError.SUM, manager.isSpecialOfferWork(above))
        // The error text names both bounds as they were given, 160.01 and 500.
        assertEquals("The offer needs an order sum from 160.01 ₽ to 500 ₽.", manager.getOfferErrorDescription(above, SpecialOfferError.SUM))
        // An offer out of its conditions does not discount the basket.
        applyToBasket(above, lines = emptyMap())
        assertEquals(160.0, total(), 0.001)
    }

    @Test
    fun descriptionsOfCartAndHistoryDiscounts() {
        val cart = CartSpecialOffer("Lunch", 3, 50.0, CartSpecialOfferType.DISCOUNT_FIXED, false, false)
        // 50 for each of 3 positions shows as 150 ₽.
        assertEquals("Offer: Lunch\nDiscount: 150 ₽ (3 positions)", SpecialOfferManager.getOfferDescription(cart, 5))
        val history = HistorySpecialOffer("Ten", "PERCENT_DISCOUNT_ON_ALL_ORDER", HistoryDiscount(10.0, "2", HistoryDiscountType.PERCENT))
        assertEquals("Offer: Ten\nDiscount: 10%", SpecialOfferManager.getOfferDescription(history, 2))
        // A gift offer from the history has no description.
        assertNull(SpecialOfferManager.getOfferDescription(HistorySpecialOffer("Gift", "FREE_ITEM_TO_CHOOSE"), 1))
    }
}
