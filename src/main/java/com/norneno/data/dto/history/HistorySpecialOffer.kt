package com.norneno.data.dto.history

enum class HistoryDiscountType { FIXED, PERCENT }

/**
 * [type] tells whether [amount] is a fixed sum or a percent. [count] is kept as text.
 */
class HistoryDiscount(
    val amount: Double? = null,
    val count: String? = null,
    val type: HistoryDiscountType? = null,
)

/** An offer as the server reports it on an order line; [type] is the raw SpecialOfferType name. */
class HistorySpecialOffer(
    val name: String? = null,
    val type: String? = null,
    val discount: HistoryDiscount? = null,
)
