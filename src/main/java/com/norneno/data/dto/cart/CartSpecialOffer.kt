package com.norneno.data.dto.cart

import java.io.Serializable

/**
 * Fixed takes an amount of money off each unit, and percent takes a share of its price.
 */
enum class CartSpecialOfferType { DISCOUNT_FIXED, DISCOUNT_PERCENT }

/**
 * A discount laid on a cart line: [discountAmount] per unit (money or percent) for [forCount] units.
 */
data class CartSpecialOffer(
    val name: String,
    val forCount: Int,
    val discountAmount: Double,
    val type: CartSpecialOfferType,
    val oldCostWithAutoSpecialOffers: Boolean,
    val isNextItemType: Boolean,
) : Serializable
