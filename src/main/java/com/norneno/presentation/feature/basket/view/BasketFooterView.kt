package com.norneno.presentation.feature.basket.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.bottomdialog.PriceFormatter
import app.bottomdialog.addTextChangedListener
import app.bottomdialog.setVisible
import app.widget.LoadingProgress
import com.norneno.data.pref.LocationPref
import com.norneno.domain.Basket
import com.norneno.domain.managers.DeliveryManager
import com.norneno.domain.managers.SpecialOfferManager
import com.norneno.domain.managers.SumManager
import ru.NorneNo.EssentukiShawerma.R

/** The end of the basket list: the sums and the promo-code field. */
class BasketFooterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr), LoadingProgress {

    interface BasketFooterListener {
        /** [applied] is true while a code is typed in but not applied yet. */
        fun onPromoChanged(applied: Boolean)
    }

    /**
     * lateinit: set by setup, and refresh fails if it runs first.
     */
    private lateinit var basket: Basket
    private var basketListener: BasketFooterListener? = null

    private val itemsSum: TextView by lazy { findViewById(R.id.basket_footer_items_sum) }
    private val discount: TextView by lazy { findViewById(R.id.basket_footer_discount) }
    private val bonuses: TextView by lazy { findViewById(R.id.basket_footer_bonuses) }
    private val total: TextView by lazy { findViewById(R.id.basket_footer_total) }
    private val note: TextView by lazy { findViewById(R.id.basket_footer_note) }
    private val promo: EditText by lazy { findViewById(R.id.basket_footer_promo) }
    private val apply: View by lazy { findViewById(R.id.basket_footer_promo_apply) }
    private val progress: View by lazy { findViewById(R.id.basket_footer_progress) }

    fun setup(
        basket: Basket,
        listener: BasketItemActions.BasketItemActionsListener,
        specialOfferManager: SpecialOfferManager,
        basketListener: BasketFooterListener,
    ) {
        this.basket = basket
        this.basketListener = basketListener
        // Fires on every edit, so the listener sees true as soon as non-blank text appears and
        // false once the field is blank again.
        promo.addTextChangedListener { text -> basketListener.onPromoChanged(text.isNotBlank()) }
        apply.setOnClickListener { listener.onApplyPromo(promo.text.toString().trim(), this) }
    }

    fun refresh() {
        val bonusesToPay = basket.getBonusesToPay()
        // Full and discounted sums add up every line, gifts included, so their difference is the
        // whole discount.
        val full = basket.items.sumOf { SumManager.getFullPrice(it) }
        val discounted = basket.items.sumOf { SumManager.getPrice(it) }
        itemsSum.text = context.getString(R.string.basket_items_sum, PriceFormatter.formatPrice(full))
        discount.text = context.getString(R.string.basket_discount, PriceFormatter.formatPrice(full - discounted))
        // Differences below 0.01 count as no discount, so tiny leftovers from adding up doubles do
        // not show a row.
        discount.setVisible(full - discounted >= 0.01)
        bonuses.text = context.getString(R.string.basket_bonuses, PriceFormatter.formatPrice(bonusesToPay))
        bonuses.setVisible(bonusesToPay > 0)
        total.text = context.getString(R.string.basket_total, PriceFormatter.formatPrice(SumManager.getTotalPrice(basket, bonusesToPay)))

        val isPickup = LocationPref.isPickup
        val minSum = SumManager.getMinSum(isPickup)
        val freeDeliverySum = DeliveryManager.getMinSumForFreeDelivery()
        // The first matching branch wins: a missed minimum sum comes before everything else, and
        // pickup never gets a delivery note. For example, a free-delivery threshold of 1000 with a
        // clear price of 750 shows the note with 250.
        note.text = when {
            !SumManager.isMinSumReached(basket, isPickup) ->
                context.getString(R.string.basket_min_sum_note, PriceFormatter.formatPrice(minSum))
            isPickup -> ""
            SumManager.isFreeDelivery(basket, bonusesToPay) -> context.getString(R.string.basket_free_delivery_reached)
            freeDeliverySum > 0 -> context.getString(
                R.string.basket_free_delivery_note,
                PriceFormatter.formatPrice(freeDeliverySum - SumManager.getClearPrice(basket, bonusesToPay))
            )
            else -> ""
        }
        // Every branch that has nothing to say yields an empty string, and the empty text hides
        // the note.
        note.setVisible(note.text.isNotEmpty())

        // A code that made it into the basket leaves the field.
        if (promo.text.isNotBlank() && basket.havePromoCode(promo.text.toString().trim())) {
            promo.setText("")
            basketListener?.onPromoChanged(false)
        }
    }

    /**
     * The apply button stays disabled while a promo request runs, so the code cannot be sent
     * twice.
     */
    override fun showProgress() {
        progress.setVisible(true)
        apply.isEnabled = false
    }

    override fun hideProgress() {
        progress.setVisible(false)
        apply.isEnabled = true
    }
}
