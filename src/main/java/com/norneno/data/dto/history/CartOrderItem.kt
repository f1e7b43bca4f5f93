package com.norneno.data.dto.history

/** A line of an order as the server lists it in the order history. */
class CartOrderItem(
    val parameterId: Int = 0,
    var imageUrl: String? = null,
    val name: String? = null,
    val description: String? = null,
    val count: Int = 1,
    val cost: Double = 0.0,
    val offers: List<HistorySpecialOffer>? = null,
    val modifiers: List<CartOrderModifier>? = null,
) {
    /** Price of the whole line: the item and its modifiers times the count. */
    val fullCost: Double get() = (cost + (modifiers?.sumOf { it.cost * it.count } ?: 0.0)) * count
}

/**
 * In the item's full cost a modifier counts cost times count per item. For example, item 100 with
 * a modifier of 20 x2 and a line count of 3 gives (100 + 40) × 3 = 420.
 */
class CartOrderModifier(
    val id: Int = 0,
    val name: String? = null,
    val count: Int = 1,
    val cost: Double = 0.0,
) {
    /**
     * Position 2 with count 3 gives "2. Name x3". A count of 1 adds no suffix.
     */
    fun modifierDescription(position: Int): String = "$position. $name" + if (count > 1) " x$count" else ""
}
