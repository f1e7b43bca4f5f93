/*
 * Sums the discount-type offers of an ordered line and shows the full and paid costs. A fixed
 * discount counts its amount per unit; any other type takes the amount as a percent of item.cost
 * per unit. When the result is below the full cost, the full cost is struck through.
 */
package com.norneno.presentation.base.view.costView

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.style.StrikethroughSpan
import android.util.AttributeSet
import app.bottomdialog.PriceFormatter
import com.norneno.data.dto.history.CartOrderItem
import com.norneno.data.dto.history.HistoryDiscountType
import com.norneno.data.dto.specialOffers.SpecialOfferTypeParser
import com.norneno.presentation.base.view.base.BaseTextView

/** The cost of an ordered line; with discounts the full cost is shown struck through before the paid one. */
class CostTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    BaseTextView(context, attrs, defStyleAttr) {

    fun setFullCost(item: CartOrderItem) {
        val full = item.fullCost
        val discount = item.offers.orEmpty().filter { SpecialOfferTypeParser.isDiscount(it.type) }.sumOf { offer ->
            val amount = offer.discount?.amount ?: 0.0
            // The offer's own count replaces the line's count when it parses as an integer.
            val count = offer.discount?.count?.toIntOrNull() ?: item.count
            // With cost 200, 10 percent and count 3, the discount is 200 * 10 / 100 * 3 = 60; a
            // fixed 15 with count 3 gives 45.
            if (offer.discount?.type == HistoryDiscountType.FIXED) amount * count else item.cost * amount / 100.0 * count
        }
        // The paid cost is never below 0; with no discount, only the full cost is shown.
        val paid = (full - discount).coerceAtLeast(0.0)
        text = if (paid < full) {
            SpannableStringBuilder().apply {
                append(PriceFormatter.formatPrice(full), StrikethroughSpan(), 0)
                append("  ")
                append(PriceFormatter.formatPrice(paid))
            }
        } else {
            PriceFormatter.formatPrice(full)
        }
    }
}
