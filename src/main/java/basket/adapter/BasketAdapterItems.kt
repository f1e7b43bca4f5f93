package basket.adapter

import basket.entry.BasketEntry
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.specialOffers.SpecialOffer
import ui.dialog.DialogBuilder
import ui.dialog.addCancelButton
import ui.dialog.addConfirmButton
import ui.dialog.addStandardButton

/** The "choose your gift" row of a gift offer the basket holds no gift of yet. */
class FreeOfferItem(private val type: Int, val offer: SpecialOffer) : BasketEntry {
    /**
     * Mixes the row type into the id. For example, type 3 and offer 7 give 100.
     */
    override fun getDiffId() = type * 31 + offer.id
    /**
     * The content counts as changed only when the offer's own hash changes.
     */
    override fun getHash() = offer.getHash()
}

/** The price summary and promo-code row at the end of the list. */
class BasketFooterItem(private val type: Int) : BasketEntry {
    var isVisible = false
        private set

    fun setVisible(visible: Boolean) {
        isVisible = visible
    }

    /**
     * There is one footer per list, so the row type alone identifies it.
     */
    override fun getDiffId() = type
    // Changes every time so the footer is rebound and shows the current sums.
    override fun getHash() = System.nanoTime().toInt()
}

/** Bought lines first, then gifts grouped by their offer; otherwise the order they were added. */
class ItemOrderComparator : Comparator<CartItem> by compareBy({ it.isFreeItem }, { it.offerId ?: 0 })

/** Confirm removes the promo offer (and its gifts) from the basket; cancel keeps it. */
class OfferDeleteConfirmation(private val adapter: BasketAdapter, private val offer: SpecialOffer) : (DialogBuilder) -> Unit {
    // The rebuild runs after the removal, so the list shows the basket without the offer and its
    // gifts.
    override fun invoke(builder: DialogBuilder) {
        builder.addConfirmButton {
            adapter.basket.removePromoCode(offer)
            adapter.scheduleRebuild()
        }
        builder.addCancelButton {}
    }
}

/**
 * Adds one button with an empty action of its own.
 */
class OfferInfoDismiss : (DialogBuilder) -> Unit {
    override fun invoke(builder: DialogBuilder) {
        builder.addStandardButton {}
    }
}
