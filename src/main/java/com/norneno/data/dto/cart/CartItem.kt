/*
 * Models one basket line copied out of a Food. The secondary constructor and refresh take the
 * food's fields and a deep copy of the chosen parameter, so later edits to the menu object leave
 * the line alone. unitCost and modifiersDescription read the copy's modifier counts: cost 200 with
 * one modifier of 30 taken twice gives 260. hashWithOfferId builds a key, and the BasketEntry
 * methods diff by lineId or that key.
 */
package com.norneno.data.dto.cart

import basket.entry.BasketEntry
import com.google.gson.Gson
import com.norneno.data.dto.foods.CartSettings
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.foods.FoodParameter
import java.io.Serializable
import java.util.UUID

/** A basket line: one food parameter with its chosen modifiers, [count] units. */
class CartItem(
    var foodId: Int = 0,
    var name: String? = null,
    var description: String = "",
    var image: String? = null,
    var categoryId: Int = 0,
    var chosenParameter: FoodParameter = FoodParameter(),
    var cartSettings: CartSettings = CartSettings(),
    var count: Int = 1,
    var isFreeItem: Boolean = false,
    var offerId: Int? = null,
) : BasketEntry, Serializable {

    /** Set when the line enters the basket; clones keep it, so a copy finds its line again. */
    var lineId: String? = null

    /**
     * refresh sets count from the food's parameter counter, so this later assignment is what makes
     * the count argument win.
     */
    constructor(food: Food, parameter: FoodParameter = food.chosenParameter, count: Int = 1) : this() {
        refresh(food, parameter)
        this.count = count
    }

    val parameterId: Int get() = chosenParameter.parameterId

    val specialOffers: List<CartSpecialOffer> get() = chosenParameter.specialOffers.orEmpty()

    /** Price of one unit: the parameter and its chosen modifiers. */
    val unitCost: Double
        get() = chosenParameter.cost + chosenParameter.categoryModifiers
            .flatMap { it.modifiers.orEmpty() }.filterNotNull().sumOf { it.cost * it.count }

    /** Names of the chosen modifiers with their counts, e.g. "Cheese x2". */
    val modifiersDescription: String
        get() = chosenParameter.categoryModifiers.flatMap { it.modifiers.orEmpty() }.filterNotNull()
            .filter { it.count > 0 }.joinToString(", ") { if (it.count > 1) "${it.name} x${it.count}" else it.name }

    fun refresh(food: Food, parameter: FoodParameter) {
        foodId = food.id
        name = food.name
        description = food.description.orEmpty()
        image = food.image
        categoryId = food.categoryId
        cartSettings = food.cartSettings ?: CartSettings()
        // The JSON round trip drops the source parameter's transient specialOffers.
        chosenParameter = copyParameter(parameter)
        // A food counter of 0 or below still gives a 1-unit line; any count set earlier is
        // overwritten.
        count = food.parameterCount.coerceAtLeast(1)
    }

    fun clearItemOffers() = chosenParameter.clearItemOffers()

    fun addSpecialOffers(offer: CartSpecialOffer) = chosenParameter.addSpecialOffers(offer)

    /**
     * lineId is a plain field and survives the JSON round trip, so the copy keeps it.
     * specialOffers are transient and are added back one by one.
     */
    fun clone(): CartItem = gson.fromJson(gson.toJson(this), CartItem::class.java).also { copy ->
        specialOffers.forEach { copy.addSpecialOffers(it) }
    }

    /** Same product, parameter, modifiers and offer; [withCount] adds the count. */
    fun hashWithOfferId(withCount: Boolean): String {
        // Modifiers are sorted by id so the same choice made in another order gives the same key.
        // Cheese id 5 x2 and sauce id 3 x1 give "3x1,5x2".
        val modifiers = chosenParameter.categoryModifiers.flatMap { it.modifiers.orEmpty() }.filterNotNull()
            .filter { it.count > 0 }.sortedBy { it.id }.joinToString(",") { "${it.id}x${it.count}" }
        // Food 10, parameter 2, those modifiers, a bought line with no offer gives
        // "10|2|3x1,5x2|false|null", plus "|3" for 3 units when withCount is set.
        return "$foodId|$parameterId|$modifiers|$isFreeItem|$offerId" + if (withCount) "|$count" else ""
    }

    /**
     * A line with a lineId keeps its row identity when its count or modifiers change. Without one,
     * identity falls back to the key without count.
     */
    override fun getDiffId() = (lineId ?: hashWithOfferId(false)).hashCode()

    /**
     * A change of count, unit price, offers or name makes DiffUtil rebind the row.
     */
    override fun getHash() = listOf(hashWithOfferId(true), unitCost, specialOffers, name).hashCode()

    companion object {
        private val gson = Gson()

        // A random UUID string, so each new line gets its own id.
        fun newLineId(): String = UUID.randomUUID().toString()

        private fun copyParameter(parameter: FoodParameter) =
            gson.fromJson(gson.toJson(parameter), FoodParameter::class.java)
    }
}
