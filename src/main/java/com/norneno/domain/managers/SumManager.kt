package com.norneno.domain.managers

import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.cart.CartSpecialOffer
import com.norneno.data.dto.cart.CartSpecialOfferType
import com.norneno.data.dto.specialOffers.SpecialOfferType
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.Basket

/** Prices of basket lines and of the whole basket, with the discounts the offers laid on the lines. */
object SumManager {

    /** Money one cart offer takes off its units: fixed per unit, or a percent of the parameter's cost. */
    fun getDiscount(item: CartItem, offer: CartSpecialOffer): Double = when (offer.type) {
        // The discount is per unit times forCount: 50 off on 2 units is 100.
        CartSpecialOfferType.DISCOUNT_FIXED -> offer.discountAmount * offer.forCount
        // The percent is taken of the parameter's cost: cost 300 at 10 % with forCount 2 gives 60.
        CartSpecialOfferType.DISCOUNT_PERCENT -> item.chosenParameter.cost * offer.discountAmount / 100.0 * offer.forCount
    }

    /** The line without any discount; gifts cost nothing. */
    fun getFullPrice(item: CartItem): Double = if (item.isFreeItem) 0.0 else item.unitCost * item.count

    /** The line with all its discounts, never below zero. */
    fun getPrice(item: CartItem): Double =
        (getFullPrice(item) - item.specialOffers.sumOf { getDiscount(item, it) }).coerceAtLeast(0.0)

    /**
     * The line as the menu shows it: with [oldCostWithDiscount] only the discounts shown as
     * old/new price in the menu are taken off, otherwise none.
     */
    fun getMenuPrice(item: CartItem, oldCostWithDiscount: Boolean): Double {
        // Without the old/new display, the menu shows the full line price.
        if (!oldCostWithDiscount) return getFullPrice(item)
        val discount = item.specialOffers.filter { it.oldCostWithAutoSpecialOffers }.sumOf { getDiscount(item, it) }
        return (getFullPrice(item) - discount).coerceAtLeast(0.0)
    }

    /** What the basket costs after discounts, less the bonuses spent. */
    fun getClearPrice(basket: Basket, bonusesToPay: Double): Double =
        (basket.items.sumOf { getPrice(it) } - bonusesToPay).coerceAtLeast(0.0)

    fun getTotalPrice(basket: Basket, bonusesToPay: Double): Double = getClearPrice(basket, bonusesToPay)

    /** The minimum order of the chosen district or pickup point. */
    fun getMinSum(isPickup: Boolean): Double =
        (if (isPickup) LocationPref.pickup?.minSum else LocationPref.district?.minSum) ?: 0.0

    /** The part of the basket that counts toward the minimum; bonuses count only when the settings allow. */
    fun getCurrentMinPrice(basket: Basket, bonusesToPay: Double): Double {
        // Only lines whose cart settings count toward the minimum are summed, each after its
        // discounts.
        val sum = basket.items.filter { it.cartSettings.minimumSum }.sumOf { getPrice(it) }
        // Spent bonuses are taken off only when minimumSum is explicitly false. They are not taken
        // off when the settings are missing.
        val bonuses = if (SettingsPref.bonusesSettings?.minimumSum == false) bonusesToPay else 0.0
        return (sum - bonuses).coerceAtLeast(0.0)
    }

    /**
     * By default this uses the basket's own bonuses and the current pickup choice.
     */
    fun isMinSumReached(basket: Basket, isPickup: Boolean = LocationPref.isPickup): Boolean =
        getCurrentMinPrice(basket, basket.getBonusesToPay()) >= getMinSum(isPickup)

    /** A working free-delivery offer, or the sum reaching the district's free-delivery threshold. */
    fun isFreeDelivery(basket: Basket, bonusesToPay: Double): Boolean {
        // Any free-delivery offer counts, whether it is checked or a promo offer.
        val offer = (basket.checkedOffers + basket.getPromoOffers(true)).any { it.type == SpecialOfferType.FREE_DELIVERY }
        val threshold = DeliveryManager.getMinSumForFreeDelivery()
        // A threshold of 0 means there is none. With a threshold of 1000, a basket of 1200 less
        // 300 bonuses is 900, so delivery is not free.
        return offer || (threshold > 0 && getClearPrice(basket, bonusesToPay) >= threshold)
    }
}
