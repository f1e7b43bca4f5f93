/*
 * Shows a list of offer items that the user can pick for free, and records each pick in the item's
 * own count field, which getSelectedItems reads back. In single-choice mode (selectionMode 1), a
 * row tap clears every count and marks one row through selectedPosition. Otherwise taps and the
 * counter change counts, while the total across rows is capped at selectionMode. Rows whose
 * parameter has modifier groups send the tap to clickListener instead. Every created holder is
 * kept in holders, so rebindHolders can refresh all rows at once after a change.
 */
package app.specialoffer.freeitems

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import basket.entry.BasketDiffCallback
import app.bottomdialog.ColorUtils
import app.bottomdialog.ModifierGroups
import app.bottomdialog.hide
import app.bottomdialog.setVisible
import app.bottomdialog.show
import app.options.DrawableFactory
import com.norneno.data.dto.cart.CartItem
import com.norneno.presentation.base.view.CounterView
import com.norneno.presentation.base.view.PrimaryButtonView
import com.norneno.presentation.base.view.WebImageView
import com.norneno.presentation.base.view.base.BaseImageView
import com.norneno.presentation.base.view.base.BaseTextView
import ru.NorneNo.EssentukiShawerma.R

class SpecialOfferFreeItemsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives the bound item when a row with modifiers is tapped, either on the row itself or on
     * its modifiers button.
     */
    var clickListener: ((CartItem) -> Unit)? = null
    /**
     * Called with no argument after each row tap that goes through the selection logic; callers
     * then read getSelectedItems.
     */
    var changeListener: (() -> Unit)? = null

    private val cartItems = mutableListOf<CartItem>()
    /**
     * Every holder ever created, in creation order; it is never pruned, so rebindHolders has to
     * skip holders without a valid position.
     */
    private val holders = mutableListOf<SpecialOfferFreeItemsAdapter.ItemViewHolder>()

    // 1 means a single choice, any other value is the maximum number of items
    var selectionMode: Int = 1

    /**
     * Adapter position of the chosen row in single-choice mode, or NO_POSITION when nothing is
     * chosen; setItems does not reset it.
     */
    private var selectedPosition = RecyclerView.NO_POSITION

    override fun getItemCount(): Int = cartItems.size

    /**
     * Items with a count above zero, in list order.
     */
    fun getSelectedItems(): List<CartItem> {
        return cartItems.filter { it.count > 0 }
    }

    /**
     * Refreshes rows in place instead of notifying the adapter; holders whose adapterPosition is
     * NO_POSITION (-1) or past the end of the list are skipped.
     */
    fun rebindHolders() {
        holders.forEach {
            if (it.adapterPosition >= 0 && it.adapterPosition < cartItems.size) {
                it.bind(cartItems[it.adapterPosition])
            }
        }
    }

    private fun bindItem(holder: ItemViewHolder, position: Int) {
        val cartItem = cartItems[position]
        holder.bind(cartItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_special_offer_free, parent, false)
        val itemViewHolder = ItemViewHolder(view)
        holders.add(itemViewHolder)
        return itemViewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as ItemViewHolder, position)
    }

    /**
     * The diff is computed while cartItems still holds the old contents, and updates are
     * dispatched only after the new items are in place, so rows rebound by the dispatch read the
     * new list.
     */
    fun setItems(items: List<CartItem>) {
        val result: DiffUtil.DiffResult =
            DiffUtil.calculateDiff(BasketDiffCallback(cartItems, items))
        cartItems.clear()
        cartItems.addAll(items)
        result.dispatchUpdatesTo(this)
    }

    private fun isSelectionModeSingle() = selectionMode == 1


    /**
     * Sum of counts across all rows; for example, counts 1, 0 and 2 give 3, which updateControls
     * compares with selectionMode.
     */
    private fun countTotalItems(): Int {
        var totalCount = 0
        cartItems.forEach {
            totalCount += it.count
        }
        return totalCount
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: WebImageView =
            itemView.findViewById(R.id.item_free_image)
        private val nameView: BaseTextView =
            itemView.findViewById(R.id.item_free_name)
        private val descriptionView: BaseTextView =
            itemView.findViewById(R.id.item_free_description)
        private val weightView: BaseTextView =
            itemView.findViewById(R.id.item_free_weight)
        private val dividerView: View = itemView.findViewById(R.id.item_free_divider)
        private val counterView: CounterView =
            itemView.findViewById(R.id.item_free_count)
        private val selectedView: BaseImageView =
            itemView.findViewById(R.id.item_free_radiobutton)
        private val modifiersView: PrimaryButtonView =
            itemView.findViewById(R.id.item_free_shadow_button)
        private var item: CartItem? = null
        private var hasModifiers = false
        /**
         * Both colors are resolved on first use and cached for the holder's lifetime.
         */
        private val colorSelectedLazy = lazy(ColorSelectedLoader(itemView))
        private val colorEmptyLazy = lazy {
            ColorUtils.getColorFromAttr(
                itemView.context,
                R.attr.colorEmptyIconMain
            )
        }

        private fun setSelectedState(selected: Boolean) {
            selectedView.setImageColor(if (selected) colorSelected else colorEmpty)
        }

        private val colorEmpty: Int
            get() = colorEmptyLazy.value

        private val colorSelected: Int
            get() = colorSelectedLazy.value

        init {
            // The modifiers button only acts when the bound item has modifier groups.
            modifiersView.setOnClickListener { onModifiersClick(this) }
            itemView.setOnClickListener {
                onItemClick(
                    this,
                    this@SpecialOfferFreeItemsAdapter,
                    it
                )
            }
            imageView.background = DrawableFactory.createShadowDrawable(
                itemView.context
            )
            // Counter changes are reported to a listener that is given both this adapter and this
            // holder.
            counterView.setListener(CounterChangeListener(this@SpecialOfferFreeItemsAdapter, this))
        }

        private fun onModifiersClick(holder: ItemViewHolder) {
            if (holder.hasModifiers) {
                holder.openModifiers()
            }
        }

        private fun onItemClick(
            holder: ItemViewHolder,
            adapter: SpecialOfferFreeItemsAdapter,
            view: View
        ) {
            // Taps that arrive before the first bind are ignored.
            val item: CartItem = holder.item ?: return
            if (holder.hasModifiers) {
                holder.openModifiers()
                return
            }
            // Single choice: every count is cleared first. Tapping the chosen row again deselects
            // it, and tapping another row selects it with count 1. For example, with row 2 chosen,
            // a tap on row 4 sets all counts to 0, selectedPosition to 4 and row 4's count to 1.
            if (isSelectionModeSingle()) {
                adapter.cartItems.forEach {
                    it.count = 0
                }
                if (adapter.selectedPosition == holder.adapterPosition) {
                    adapter.selectedPosition = RecyclerView.NO_POSITION
                    item.count = 0
                } else {
                    adapter.selectedPosition = holder.adapterPosition
                    item.count = 1
                }
                holder.setSelectedState(adapter.selectedPosition == holder.adapterPosition)
                adapter.changeListener?.invoke()
                adapter.rebindHolders()
            } else {
                // Multiple choice: a tap toggles the count between 0 and 1. Rows the counter has
                // raised to 2 or more keep their count, but changeListener still fires.
                when (item.count) {
                    0 -> {
                        item.count = 1
                        adapter.rebindHolders()
                    }
                    1 -> {
                        item.count = 0
                        adapter.rebindHolders()
                    }
                }
                adapter.changeListener?.invoke()
            }
        }

        val boundItem: CartItem?
            get() = item

        private fun openModifiers() {
            clickListener?.let { clickListener ->
                item?.let { clickListener(it) }
            }
        }

        private fun updateControls() {
            // Adding is disabled once the total reaches selectionMode. For example, with
            // selectionMode 3 and counts 1 and 2, the total is 3, so the counter and the row are
            // disabled, while setHasCount still marks rows that hold items.
            val item = item ?: return
            val totalCount = countTotalItems()
            val canAddItems = totalCount < selectionMode
            counterView.setCountEnabled(canAddItems)
            counterView.setHasCount(item.count > 0)
            itemView.isEnabled = canAddItems
        }

        fun bind(item: CartItem) {
            this.item = item
            // A row with modifier groups shows only the modifiers button and hides both the
            // counter and the radio mark.
            hasModifiers = !ModifierGroups.isEmpty(item.chosenParameter.modifiersGroupsId)
            imageView.setImage(item.image, crop = true)
            nameView.text = item.name
            descriptionView.setVisible(item.description.isNotEmpty())
            descriptionView.text = item.description
            weightView.text = item.chosenParameter.fullDescription
            counterView.count = item.count
            // The divider is hidden on the last row.
            if (adapterPosition == itemCount - 1) {
                dividerView.hide()
            } else {
                dividerView.show()
            }
            if (hasModifiers) {
                modifiersView.setVisible(true)
                counterView.setVisible(false)
                selectedView.setVisible(false)
            } else {
                modifiersView.setVisible(false)
                counterView.setVisible(!isSelectionModeSingle())
                selectedView.setVisible(isSelectionModeSingle())
            }
            // In single-choice mode the row stays enabled, so the chosen row can be tapped again
            // to clear it.
            if (isSelectionModeSingle()) {
                setSelectedState(this.adapterPosition == selectedPosition)
                itemView.isEnabled = true
            } else {
                updateControls()
            }
        }
    }
}
