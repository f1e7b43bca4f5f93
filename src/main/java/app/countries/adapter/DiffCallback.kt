/*
 * Matches rows by diff id and treats them as unchanged when their hashes match; the row class is
 * not compared, so rows of different kinds with equal ids count as the same item.
 */
package app.countries.adapter

import androidx.recyclerview.widget.DiffUtil
import basket.entry.BasketEntry

class DiffCallback : DiffUtil.ItemCallback<BasketEntry>() {
    override fun areItemsTheSame(oldItem: BasketEntry, newItem: BasketEntry) = oldItem.getDiffId() == newItem.getDiffId()

    override fun areContentsTheSame(oldItem: BasketEntry, newItem: BasketEntry) = oldItem.getHash() == newItem.getHash()
}
