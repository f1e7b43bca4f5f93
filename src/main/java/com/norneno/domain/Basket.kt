package com.norneno.domain

import android.content.Context
import app.bottomdialog.showAttentionTextDialog
import com.google.gson.reflect.TypeToken
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.specialOffers.SpecialOffer
import com.norneno.data.pref.BasePref
import com.norneno.data.ws.response.BranchDataResponse
import com.norneno.domain.cache.BranchDataCache
import com.norneno.domain.di.scope.PerApplication
import ru.NorneNo.EssentukiShawerma.R
import javax.inject.Inject

/**
 * The basket: its lines, the promo offers added by code and the bonuses to spend. Lines and promo
 * offers are kept as Gson JSON in the "basket" preferences; every change tells the listeners.
 */
@PerApplication
class Basket @Inject constructor() {

    interface UpdateListener {
        fun updated()
    }

    /**
     * Reads App.instance, so Basket must not be created before App.onCreate has run.
     */
    private val prefs = App.instance.getSharedPreferences("basket", Context.MODE_PRIVATE)
    private val gson = BasePref.gson
    private val listeners = mutableListOf<UpdateListener>()

    /**
     * Both lists are loaded once here. After that the in-memory lists are the source, and save
     * writes them back.
     */
    private val lines: MutableList<CartItem> = load(ITEMS, object : TypeToken<MutableList<CartItem>>() {})
    private val promoOffers: MutableList<SpecialOffer> = load(PROMO, object : TypeToken<MutableList<SpecialOffer>>() {})

    /** The automatic offers that passed the last check (set by SpecialOfferChecker, pruned by SpecialOfferManager). */
    var checkedOffers: List<SpecialOffer> = emptyList()

    val items: List<CartItem> get() = lines

    var bonusesToPay: Double = 0.0
        /**
         * Renaming the getter avoids a JVM signature clash with the explicit getBonusesToPay
         * below; isEmpty does the same.
         */
        @JvmName("bonusesToPayValue") get
        set(value) {
            // Bonuses only notify and are never saved, so they are not kept across restarts. In
            // clear(true) listeners hear this and then changed() again.
            field = value
            notifyChanged()
        }

    fun getBonusesToPay() = bonusesToPay

    /** True while the basket holds no bought item (gifts alone do not count). */
    val isEmpty: Boolean
        /**
         * Gift lines do not count: a basket holding only free items is empty.
         */
        @JvmName("isEmptyValue") get() = lines.none { !it.isFreeItem }

    fun isEmpty() = isEmpty

    fun addUpdateListener(listener: UpdateListener) {
        // A listener registered twice is kept once, so it gets each update once.
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeUpdateListener(listener: UpdateListener) {
        listeners.remove(listener)
    }

    /** Puts a line in: a known line (same lineId) is replaced, an equal one gets the count added. */
    fun addItem(item: CartItem) {
        // A lineId match replaces the line in place. Otherwise an equal line (same
        // hashWithOfferId(false)) gains the count, so adding 2 to a line of 3 leaves one line of
        // 5. A new line gets a fresh lineId.
        val index = lines.indexOfFirst { it.lineId != null && it.lineId == item.lineId }
        val same = lines.firstOrNull { it.hashWithOfferId(false) == item.hashWithOfferId(false) }
        when {
            index >= 0 -> lines[index] = item.clone()
            same != null -> same.count += item.count
            else -> lines.add(item.clone().apply { lineId = CartItem.newLineId() })
        }
        changed()
    }

    /**
     * Follows the menu counter of [food]: one unit more, or one less with [isDecrease]. With
     * [withModifierCount] the food comes from the modifiers screen and its whole count is added.
     */
    fun addFoodItem(
        food: Food?,
        withModifierCount: Boolean = false,
        isDecrease: Boolean = false,
        isRequiredModifiersFromMenu: Boolean = false,
    ) {
        food ?: return
        // With withModifierCount, a parameterCount of 0 still puts in one unit.
        val item = CartItem(food, food.chosenParameter, if (withModifierCount) food.parameterCount.coerceAtLeast(1) else 1)
        if (isDecrease) {
            // Acts on the last equal line in list order; with no such line nothing changes and no
            // one is notified.
            lines.lastOrNull { it.hashWithOfferId(false) == item.hashWithOfferId(false) }?.let { decCountById(it) }
            return
        }
        addItem(item)
    }

    /** One unit less of the last line of this parameter that has no modifiers. */
    fun decCountItemWithoutModifiers(parameterId: Int) {
        // Gift lines and lines with any modifiers are skipped.
        lines.lastOrNull { !it.isFreeItem && it.parameterId == parameterId && it.chosenParameter.modifiersCount == 0 }
            ?.let { decCountById(it) }
    }

    fun incCountById(item: CartItem) {
        // An unknown lineId changes nothing and notifies no one.
        lines.firstOrNull { it.lineId == item.lineId }?.let {
            it.count++
            changed()
        }
    }

    fun decCountById(item: CartItem) {
        val line = lines.firstOrNull { it.lineId == item.lineId } ?: return
        // At count 1 the line is removed rather than left at 0.
        if (line.count > 1) line.count-- else lines.remove(line)
        changed()
    }

    fun removeItemById(item: CartItem) {
        // Listeners hear only when a line was actually removed.
        if (lines.removeAll { it.lineId == item.lineId }) changed()
    }

    /** Empties the lines; [withPromoCodes] drops the promo codes and bonuses too (after an order). */
    fun clear(withPromoCodes: Boolean = false) {
        lines.clear()
        if (withPromoCodes) {
            promoOffers.clear()
            bonusesToPay = 0.0
        }
        // Zeroes the parameter counts of the cached branch menu, so its counters match the emptied
        // basket.
        resetMenuCounts()
        changed()
    }

    /** The user's "clear basket": lines, promo codes and bonuses. */
    fun cleanBasketCompletely(context: Context?) = clear(true)

    fun havePromoCode(code: String?): Boolean =
        code != null && promoOffers.any { it.promoCode.equals(code, ignoreCase = true) }

    fun addPromoCode(offer: SpecialOffer) {
        // A re-added offer with the same id replaces the old one and moves to the end, so each id
        // appears once.
        promoOffers.removeAll { it.id == offer.id }
        promoOffers.add(offer)
        changed()
    }

    /** Drops the promo offer and the gifts it gave. */
    fun removePromoCode(offer: SpecialOffer) {
        promoOffers.removeAll { it.id == offer.id }
        // Only the gifts tied to this offer's id go; other gifts stay.
        lines.removeAll { it.isFreeItem && it.offerId == offer.id }
        changed()
    }

    /** The promo offers added by code; [onlyWorking] keeps those that currently apply. */
    fun getPromoOffers(onlyWorking: Boolean): List<SpecialOffer> =
        promoOffers.filter { !onlyWorking || it.offerPromoWork }

    fun validatePromoWorkOffers(workOffers: List<SpecialOffer>) {
        // Saves the new flags but does not notify listeners.
        promoOffers.forEach { offer -> offer.offerPromoWork = workOffers.any { it.id == offer.id } }
        save()
    }

    /** Gift offers that currently apply and of which the basket holds no gift yet. */
    fun getFreeItemOffersWithoutItemsInBasket(): List<SpecialOffer> =
        (checkedOffers + getPromoOffers(true))
            .filter { offer -> offer.isFreeItemType && lines.none { it.isFreeItem && it.offerId == offer.id } }

    /**
     * Fits the basket to another branch's menu: lines the menu lacks are dropped (the user is told
     * which), the others take the menu's name, price and settings, keeping their modifiers.
     */
    fun validateBasket(context: Context?, branchData: BranchDataResponse) {
        val foods = branchData.getItems().orEmpty()
        // A gift line survives only if its offer is in the new branch or among the promo offers.
        val offerIds = branchData.specialOffers.orEmpty().map { it.id } + promoOffers.map { it.id }
        val removed = mutableListOf<String>()
        // Iterates a copy so lines can be removed inside the loop.
        lines.toList().forEach { line ->
            val food = foods.firstOrNull { it.id == line.foodId }
            val parameter = food?.parameters?.firstOrNull { it.parameterId == line.parameterId }
            if (food == null || parameter == null || (line.isFreeItem && line.offerId !in offerIds)) {
                lines.remove(line)
                // Dropped gifts are not listed to the user.
                if (!line.isFreeItem) removed.add(line.name.orEmpty())
            } else {
                line.name = food.name
                line.image = food.image
                // Keeps the line's own settings when the menu gives none.
                line.cartSettings = food.cartSettings ?: line.cartSettings
                line.chosenParameter.cost = parameter.cost
            }
        }
        if (removed.isNotEmpty()) {
            // With a null context the lines are still removed, only without the dialog.
            context?.showAttentionTextDialog(context.getString(R.string.basket_items_removed, removed.joinToString(", ")))
        }
        changed()
    }

    private fun resetMenuCounts() {
        BranchDataCache.branchData?.getItems()?.forEach { food -> food.parameters?.forEach { it.count = 0 } }
    }

    private fun changed() {
        save()
        notifyChanged()
    }

    /**
     * Iterates a copy, so a listener may add or remove listeners inside updated().
     */
    private fun notifyChanged() = listeners.toList().forEach { it.updated() }

    private fun save() {
        // Both lists go in one edit so the stored pair stays in step. apply writes to disk in the
        // background.
        prefs.edit().putString(ITEMS, gson.toJson(lines)).putString(PROMO, gson.toJson(promoOffers)).apply()
    }

    private fun <T : MutableList<*>> load(key: String, type: TypeToken<T>): T =
        prefs.getString(key, null)?.let { gson.fromJson<T>(it, type.type) } ?: gson.fromJson("[]", type.type)

    companion object {
        private const val ITEMS = "items"
        private const val PROMO = "promo_offers"
    }
}
