/*
 * Turns the contents of a Basket into the rows of a RecyclerView and keeps that list current. The
 * rows are regular items, merged gift items, at most one free-gift prompt, active promo offers and
 * a price footer. scheduleRebuild starts each refresh. rebuild fills the shared items list and
 * tells the RecyclerView what changed, either with a DiffUtil diff or with a full refresh.
 * getItemViewType, onCreateViewHolder and onBindViewHolder turn each entry's class into a view
 * type and a holder. The three inner holders read the adapter's basket, manager and listeners.
 */
package basket.adapter

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.activity.BaseActivity
import app.bottomdialog.ColorUtils
import app.bottomdialog.getString
import app.bottomdialog.setVisible
import app.bottomdialog.showAttentionTextDialogDefaults
import basket.entry.BasketDiffCallback
import basket.entry.BasketEntry
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.specialOffers.SpecialOffer
import com.norneno.domain.Basket
import com.norneno.domain.managers.SpecialOfferManager
import com.norneno.presentation.base.view.base.BaseImageView
import com.norneno.presentation.base.view.base.BaseTextView
import com.norneno.presentation.feature.basket.view.BasketFooterView
import com.norneno.presentation.feature.basket.view.BasketItemActions
import ru.NorneNo.EssentukiShawerma.R

class BasketAdapter(
    val basket: Basket,
    private val specialOfferManager: SpecialOfferManager,
    private val listener: BasketItemActions.BasketItemActionsListener,
    private val basketListener: BasketFooterView.BasketFooterListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The rows now on screen, read by getItemCount, getItemViewType and onBindViewHolder; only
     * rebuild replaces its contents.
     */
    private val items = mutableListOf<BasketEntry>()
    private var recyclerView: RecyclerView? = null
    /**
     * Posts to the main thread; rebuild runs here, and onDetachedFromRecyclerView clears its
     * pending work.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Clears any posted rebuild first, so several animated calls in one main-loop pass result in a
     * single rebuild, the last one. A non-animated call runs at once, in the calling thread, and
     * drops the posted one.
     */
    fun scheduleRebuild(animate: Boolean = true) {
        handler.removeCallbacksAndMessages(null)
        if (!animate) {
            rebuild(false)
            return
        }
        handler.post { rebuild(animate) }
    }

    /**
     * Builds the new row list from basket.items and swaps it into items. Gifts, the free-offer
     * prompt, promos and the footer are only added when at least one regular item exists, so a
     * basket holding only gifts shows no rows at all.
     */
    private fun rebuild(animate: Boolean) {
        val regularItems = mutableListOf<CartItem>()
        val freeItems = mutableListOf<CartItem>()

        // Разводим товары на обычные и подарки
        basket.items.sortedWith(ItemOrderComparator()).forEach { item ->
            if (item.isFreeItem) {
                // The lists hold the results of clone(); mergeDuplicateItems later writes counts
                // onto the objects in freeItems.
                freeItems.add(item.clone())
            } else {
                regularItems.add(item.clone())
            }
        }

        // Объединяем одинаковые подарки
        val mergedFreeItems = mergeDuplicateItems(freeItems)

        // Only promo offers whose offerPromoWork is true become rows, as the filter below shows.
        val promoOffers = basket.getPromoOffers(false)
        val freeOfferItems = basket.getFreeItemOffersWithoutItemsInBasket()
            .map { entry -> FreeOfferItem(TYPE_FREE_OFFER, entry) }
        val footerItem = BasketFooterItem(TYPE_FOOTER).apply { setVisible(true) }

        // Собираем результат: обычные товары, подарки, предложение подарка, промо, сводка цены
        val newList = mutableListOf<BasketEntry>()
        newList.addAll(regularItems)
        if (regularItems.isNotEmpty()) {
            newList.addAll(mergedFreeItems)
            // Only the first offer becomes a prompt row, even when the basket returns several.
            if (freeOfferItems.isNotEmpty()) newList += freeOfferItems[0]
            newList.addAll(promoOffers.filter { it.offerPromoWork })
            if (newList.isNotEmpty()) newList += footerItem
        }

        // The diff must read the old items before they are cleared, and items must hold the new
        // list before dispatchUpdatesTo, because the rebinds it triggers read items. An empty
        // result, or a non-animated call, falls back to notifyDataSetChanged.
        if (animate && newList.isNotEmpty()) {
            val diff = DiffUtil.calculateDiff(BasketDiffCallback(items, newList))
            items.clear()
            items.addAll(newList)
            diff.dispatchUpdatesTo(this)
        } else {
            items.clear()
            items.addAll(newList)
            notifyDataSetChanged()
        }
    }

    /**
     * Merges gifts that share hashWithOfferId(false) into one entry whose count is the sum of
     * theirs. For example, two gifts with the same hash and counts 1 and 2 become one entry with
     * count 3.
     */
    private fun mergeDuplicateItems(items: List<CartItem>): ArrayList<CartItem> {
        val countsByHash = HashMap<String, Int>()

        // Сначала собираем все hash'и и подсчитываем количество
        for (item in items) {
            // The first pass only adds up counts per hash; no entries are changed yet.
            val hash = item.hashWithOfferId(false)
            val cnt = countsByHash[hash] ?: 0
            countsByHash[hash] = cnt + item.count
        }

        // Теперь создаем итоговый список с правильными количествами
        val itemsByHash = LinkedHashMap<String, CartItem>()

        // The LinkedHashMap keeps hashes in first-seen order. Every item with a given hash
        // resolves to the first item with that hash, so that object gets the summed count and
        // stands for the whole group.
        for (item in items) {
            val hash = item.hashWithOfferId(false)

            // Берем первый найденный экземпляр для сохранения свойств
            val cartItem = items.find { it.hashWithOfferId(false) == hash } ?: item.clone()

            // Устанавливаем правильное количество
            cartItem.count = countsByHash[hash] ?: 0

            itemsByHash[hash] = cartItem
        }

        return ArrayList(itemsByHash.values)
    }

    override fun getItemCount(): Int = items.size

    /**
     * The view type comes from the entry's class. Any other class falls back to TYPE_ITEM.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is CartItem -> TYPE_ITEM
            is FreeOfferItem -> TYPE_FREE_OFFER
            is SpecialOffer -> TYPE_PROMO
            is BasketFooterItem -> TYPE_FOOTER
            else -> TYPE_ITEM
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        // At most one footer view is kept in the recycled pool; each PriceViewHolder runs footer
        // setup in its init.
        recyclerView.recycledViewPool.setMaxRecycledViews(TYPE_FOOTER,1)

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each branch casts the holder, so it depends on onCreateViewHolder building the matching
        // holder for the view type given by getItemViewType. A footer bind only refreshes the
        // footer, because its setup runs when the holder is created.
        when (val item = items[position]) {
            is CartItem -> (holder as BasketItemActions).bind(item, listener)
            is FreeOfferItem -> (holder as FreeItemViewHolder).bind(item.offer)
            is SpecialOffer -> (holder as PromoOfferViewHolder).bind(item)
            is BasketFooterItem -> (holder as PriceViewHolder).updatePrice()
        }
    }

    /**
     * An unknown view type throws IllegalArgumentException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, inType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return when (inType) {
            TYPE_FOOTER -> {
                val view = layoutInflater.inflate(
                    R.layout.list_item_basket_price,
                    parent,
                    false
                )
                PriceViewHolder(view)
            }
            TYPE_ITEM -> {
                val view = layoutInflater.inflate(
                    R.layout.list_item_basket,
                    parent,
                    false
                )
                BasketItemActions(view)
            }
            TYPE_FREE_OFFER -> {
                val view = layoutInflater.inflate(
                    R.layout.list_item_basket_free_item,
                    parent,
                    false
                )
                FreeItemViewHolder(view)
            }
            TYPE_PROMO -> {
                val view = layoutInflater.inflate(
                    R.layout.list_item_basket_promo_offer,
                    parent,
                    false
                )
                PromoOfferViewHolder(view)
            }
            else -> throw IllegalArgumentException("viewType = $inType not support!")
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
        // Drops a rebuild that is still posted, so it cannot change items after the adapter has
        // left the list.
        handler.removeCallbacksAndMessages(null)
    }

    inner class PriceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The cast requires the root of list_item_basket_price to be a BasketFooterView; otherwise
         * creating the holder throws ClassCastException.
         */
        private val footer: BasketFooterView = view as BasketFooterView

        init {
            footer.setup(basket, listener, specialOfferManager, basketListener)
        }
        fun updatePrice() {
            footer.refresh()
        }
    }

    inner class FreeItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val text: BaseTextView = view.findViewById(R.id.offer_free_text)
        private val icon: BaseImageView = view.findViewById(R.id.offer_free_icon)

        /**
         * Stays null until bind; a click before that does nothing.
         */
        private var offer: SpecialOffer? = null

        init {
            view.setBackgroundColor(ColorUtils.backgroundColor(view.context))
            text.setTextColor(ColorUtils.themeColor( view.context, R.attr.colorButtonText))
            icon.setImageColor(ColorUtils.themeColor( view.context,R.attr.colorButtonText))
            view.setOnClickListener {onItemClick(it)}
        }

        private fun onItemClick(view: View) {
            val currentOffer = offer ?: return
            // The chooser needs a BaseActivity, so clicks from any other context are ignored.
            val activity = itemView.context as? BaseActivity ?: return
            specialOfferManager.showFreeItemsToChoose(
                activity,
                currentOffer, false
            )
        }

        fun bind(offer: SpecialOffer) {
            this.offer = offer
        }
    }

    inner class PromoOfferViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val text: BaseTextView = view.findViewById(R.id.offer_promo_text)
        private val itemIcon: BaseImageView = view.findViewById(R.id.offer_promo_icon_item)
        private val discountIcon: BaseImageView = view.findViewById(R.id.offer_promo_icon_discount)
        private val deleteButton: View = view.findViewById(R.id.basket_item_delete)
        private val infoButton: View = view.findViewById(R.id.offer_promo_info)
        /**
         * Set by bind; the info and delete handlers do nothing while it is null.
         */
        private var offer: SpecialOffer? = null

        init {
            view.setBackgroundColor(ColorUtils.backgroundColor(view.context))
            infoButton.setOnClickListener {onInfoClick(it)}
            deleteButton.setOnClickListener { onDeleteClick(it) }
        }

        private fun onInfoClick(view: View) {
            val currentOffer = offer ?: return
            showOfferInfo(currentOffer)
        }

        private fun onDeleteClick(view: View) {
            val currentOffer = offer ?: return
            confirmDelete(currentOffer)
        }

        private fun confirmDelete(offer: SpecialOffer) {
            // Puts the offer name into the special_offer_delete string, or an empty string when
            // the name is null. The adapter and the offer go to OfferDeleteConfirmation.
            val message = String.format(getString(R.string.special_offer_delete), offer.name ?: "")
            itemView.context.showAttentionTextDialogDefaults(
                message,
                false,
                configuration = OfferDeleteConfirmation(this@BasketAdapter, offer)
            )
        }

        private fun showOfferInfo(offer: SpecialOffer) {
            val message = specialOfferManager.getOfferInfoMessage(offer)
            itemView.context.showAttentionTextDialogDefaults(
                message,
                false,
                configuration = OfferInfoDismiss()
            )
        }

        fun bind(offer: SpecialOffer) {
            // Exactly one icon is visible: the item icon for free-item offers, the discount icon
            // for the others.
            itemIcon.setVisible(offer.isFreeItemType)
            discountIcon.setVisible(!offer.isFreeItemType)

            this.offer = offer
            // Falls back to the promo code when the offer has no name.
            text.text = offer.name ?: offer.promoCode
        }
    }

    companion object {
        /**
         * These values are the view types used by getItemViewType, onCreateViewHolder and the
         * footer pool limit in onAttachedToRecyclerView.
         */
        private const val TYPE_FOOTER = 0
        private const val TYPE_ITEM = 1
        private const val TYPE_FREE_OFFER = 2
        private const val TYPE_PROMO = 3
    }

}
