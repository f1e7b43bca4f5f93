package com.norneno.presentation.feature.basket.view

import android.graphics.Paint
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.bottomdialog.PriceFormatter
import app.bottomdialog.setVisible
import app.widget.LoadingProgress
import com.norneno.data.dto.cart.CartItem
import com.norneno.domain.managers.SpecialOfferManager
import com.norneno.domain.managers.SumManager
import com.norneno.presentation.base.view.CounterView
import com.norneno.presentation.base.view.WebImageView
import ru.NorneNo.EssentukiShawerma.R

/** A basket line: product, modifiers, discounts, price and the +/−/remove controls (gifts: remove only). */
class BasketItemActions(view: View) : RecyclerView.ViewHolder(view) {

    interface BasketItemActionsListener {
        fun onIncrease(cartItem: CartItem)
        fun onDecrease(cartItem: CartItem)
        fun onRemove(cartItem: CartItem)
        fun onApplyPromo(promoName: String, progressView: LoadingProgress)
    }

    private val image: WebImageView = view.findViewById(R.id.basket_item_image)
    private val name: TextView = view.findViewById(R.id.basket_item_name)
    private val weight: TextView = view.findViewById(R.id.basket_item_weight)
    private val modifiers: TextView = view.findViewById(R.id.basket_item_modifiers)
    private val sales: TextView = view.findViewById(R.id.basket_item_sales)
    private val cost: TextView = view.findViewById(R.id.basket_item_cost)
    private val oldCost: TextView = view.findViewById(R.id.basket_item_old_cost)
    private val free: TextView = view.findViewById(R.id.basket_item_free)
    private val counter: CounterView = view.findViewById(R.id.basket_item_counter)
    private val remove: View = view.findViewById(R.id.basket_item_remove)

    init {
        // The strike-through is set once per holder; bind only changes the text, so it holds after
        // recycling.
        oldCost.paintFlags = oldCost.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
    }

    fun bind(item: CartItem, listener: BasketItemActionsListener) {
        image.setImage(item.image, crop = true)
        name.text = item.name
        weight.text = item.chosenParameter.fullDescription
        modifiers.text = item.modifiersDescription
        modifiers.setVisible(modifiers.text.isNotEmpty())
        // Offers without a description for this count are dropped; an empty result hides the row.
        sales.text = item.specialOffers.mapNotNull { SpecialOfferManager.getOfferDescription(it, item.count) }.joinToString("\n")
        sales.setVisible(sales.text.isNotEmpty())

        val price = SumManager.getPrice(item)
        val fullPrice = SumManager.getFullPrice(item)
        cost.text = PriceFormatter.formatPrice(price)
        oldCost.text = PriceFormatter.formatPrice(fullPrice)
        // The old price shows only when it is above the current one, so lines without a discount
        // show a single price.
        oldCost.setVisible(fullPrice > price)
        cost.setVisible(!item.isFreeItem)
        free.setVisible(item.isFreeItem)
        // Gift label: a count of 3 gives the pieces string with "3", and a count of 1 gives the
        // plain present string.
        free.text = if (item.count > 1) {
            itemView.context.getString(R.string.general_present_pieces, item.count.toString())
        } else {
            itemView.context.getString(R.string.present)
        }

        counter.setVisible(!item.isFreeItem)
        // Turns the counter's own number display on before the count is set.
        counter.setHasCount(true)
        counter.count = item.count
        // Compares against the count captured at bind: any value above item.count means increase,
        // and anything else means decrease. The listener is expected to rebind with the new count.
        counter.setListener { count ->
            if (count > item.count) listener.onIncrease(item) else listener.onDecrease(item)
        }
        remove.setOnClickListener { listener.onRemove(item) }
    }
}
