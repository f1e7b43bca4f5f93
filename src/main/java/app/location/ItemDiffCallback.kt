package app.location

import androidx.recyclerview.widget.DiffUtil
import basket.entry.BasketEntry

/** Rows are the same item by their diff id and unchanged when equal. */
class ItemDiffCallback : DiffUtil.ItemCallback<BasketEntry>() {
    override fun areItemsTheSame(oldItem: BasketEntry, newItem: BasketEntry) = oldItem.getDiffId() == newItem.getDiffId()

    /**
     * Uses equals; for a class that does not override it, only the same instance counts as
     * unchanged.
     */
    override fun areContentsTheSame(oldItem: BasketEntry, newItem: BasketEntry) = oldItem == newItem
}
