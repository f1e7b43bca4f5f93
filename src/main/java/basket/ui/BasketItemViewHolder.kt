/*
 * Fills one basket row from a CartOrderItem, with each view looked up lazily through a bindView
 * delegate on the item view. bind is the only entry point. It loads the image and sets the name
 * and weight, then hides the right container and makes the notes view invisible. After that it
 * chooses between a "present" label and the cost display, and finally builds the multi-line
 * modifier and discount texts. The price, modifier and offer steps set their views' visibility in
 * both branches, so a reused row gets these sections from the current item only.
 */
package basket.ui

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.bottomdialog.ResourceUtils
import app.bottomdialog.bindView
import app.bottomdialog.hide
import app.bottomdialog.invisible
import app.bottomdialog.show
import com.norneno.data.dto.history.CartOrderItem
import com.norneno.data.dto.specialOffers.SpecialOfferTypeParser
import com.norneno.domain.managers.SpecialOfferManager
import com.norneno.presentation.base.view.WebImageView
import com.norneno.presentation.base.view.costView.CostTextView
import ru.NorneNo.EssentukiShawerma.R

class BasketItemViewHolder(itemView: View) {

    private val imageView by itemView.bindView<WebImageView>(R.id.basket_item_image)
    private val nameView by itemView.bindView<TextView>(R.id.basket_item_name)
    private val weightView by itemView.bindView<TextView>(R.id.basket_item_weight)
    private val modifierTitleView by itemView.bindView<TextView>(R.id.basket_item_modifier_title)
    private val modifierView by itemView.bindView<TextView>(R.id.history_details_modifier_name)
    private val salesView by itemView.bindView<TextView>(R.id.history_details_sales)
    private val rightContainer by itemView.bindView<FrameLayout>(R.id.basket_item_right_container)
    private val costView by itemView.bindView<CostTextView>(R.id.basket_item_cost)
    private val costContainer by itemView.bindView<View>(R.id.basket_item_cost_container)
    private val freeView by itemView.bindView<TextView>(R.id.basket_item_free)
    private val notesView by itemView.bindView<ViewGroup>(R.id.basket_item_notes)

    fun bind(orderItem: CartOrderItem) {
        imageView.loadImage(orderItem.imageUrl, false, centerCrop = true)

        bindName(orderItem.name)
        bindWeight(orderItem.description)

        // These two are reset for every item before the price, modifier and offer steps run.
        rightContainer.hide()
        notesView.invisible()

        bindPrice(orderItem)
        bindModifiers(orderItem)
        bindOffers(orderItem)
    }

    /**
     * A null name leaves whatever text the view already had.
     */
    private fun bindName(name: String?) {
        name?.let {
            // The name is cut before the last '-' and trimmed, so "Chicken roll - big" shows
            // "Chicken roll"; a name without '-' is shown unchanged.
            val last = it.lastIndexOf('-')
            if (last != -1 && last < it.length) {
                val substring = it.subSequence(startIndex = 0, endIndex = last).trim()
                nameView.text = substring
            } else {
                nameView.text = it
            }
        }
    }

    private fun bindWeight(description: String?) {
        description?.let { weightView.text = it }
    }

    /**
     * The item counts as a present if any of its offers has a free-item type; null offers count as
     * not present.
     */
    private fun bindPrice(orderItem: CartOrderItem) {
        val present = orderItem.offers?.any { offer -> SpecialOfferTypeParser.isFreeItem(offer.type) }
                ?: false
        if (present) {
            var text = ResourceUtils.getString(R.string.present)
            // With a count of 1 the plain present label is shown; with a count of 3 the pieces
            // format string gets "3" as its argument.
            if (orderItem.count > 1) {
                val complete = ResourceUtils.getString(R.string.general_present_pieces)
                text = String.format(complete, "${orderItem.count}")
            }
            freeView.text = text
            freeView.show()
            costContainer.hide()
        } else {
            freeView.hide()
            costContainer.show()
            costView.setFullCost(orderItem)
        }
    }

    /**
     * A null or empty modifier list hides both the title and the text, then returns early.
     */
    private fun bindModifiers(orderItem: CartOrderItem) {
        val modifiers = orderItem.modifiers
        if (modifiers.isNullOrEmpty()) {
            modifierTitleView.hide()
            modifierView.hide()
            return
        }
        modifierTitleView.show()
        modifierView.show()
        val builder = StringBuilder()
        for ((index, modifier) in modifiers.withIndex()) {
            // Descriptions are numbered from 1, one per line, with no newline after the last one.
            builder.append(modifier.modifierDescription(index + 1))
            if (index < modifiers.lastIndex) {
                builder.append('\n')
            }
        }
        modifierView.text = builder
    }

    private fun bindOffers(orderItem: CartOrderItem) {
        // Only discount-type offers are listed here, and free-item offers are left to bindPrice.
        // If none remain, the sales view is hidden.
        val offers = orderItem.offers?.filter { SpecialOfferTypeParser.isDiscount(it.type) }
        if (offers.isNullOrEmpty()) {
            salesView.hide()
            return
        }
        salesView.show()
        val builder = StringBuilder()
        for ((index, offer) in offers.withIndex()) {
            // Each description is computed with the item count, and an offer whose description is
            // null adds nothing.
            SpecialOfferManager.getOfferDescription(offer, orderItem.count)?.let {
                builder.append(it)
                if (index < offers.lastIndex) {
                    builder.append('\n')
                }
            }
        }
        salesView.text = builder
    }
}
