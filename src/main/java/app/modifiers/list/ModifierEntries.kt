package app.modifiers.list

import androidx.recyclerview.widget.DiffUtil
import basket.entry.BasketEntry
import com.norneno.data.dto.foods.CategoryModifiers
import com.norneno.data.dto.foods.Modifier

/** The food header; a redraw request gives it a new hash so it is bound again. */
class ChildItem(val type: Int, val needRedraw: Boolean) : BasketEntry {
    /**
     * nanoTime differs between instances in practice, so each redraw request gives a new hash;
     * without one the hash stays 0 and the row is not bound again.
     */
    private val stamp = if (needRedraw) System.nanoTime().toInt() else 0
    override fun getDiffId() = type
    override fun getHash() = stamp
}

open class TypeItem(val type: Int) : BasketEntry {
    override fun getDiffId() = type
    override fun getHash() = type
}

class EmptyItem(type: Int) : TypeItem(type)

class ModifierDescriptionItem(type: Int) : TypeItem(type)

class EnergyTitleItem(type: Int) : TypeItem(type)

/** Energy rows change with the chosen counts, so they are always bound again. */
class MacrosItem(type: Int) : TypeItem(type) {
    private val stamp = System.nanoTime().toInt()
    override fun getHash() = stamp
}

class ModifierTitleItem(val category: CategoryModifiers) : BasketEntry {
    /**
     * Negative ids: category 5 gives -1005.
     */
    override fun getDiffId() = -category.id - 1000
    override fun getHash() = category.name.hashCode()
}

/** A modifier row; its hash takes the copy it shows, so a parameter switch binds the row to that parameter's copy. */
class ModifierItem(val category: CategoryModifiers, val modifier: Modifier) : BasketEntry {
    /**
     * Counts are taken at creation, so old and new items differ even when the same Modifier object
     * was changed in place.
     */
    private val count = modifier.count
    private val groupCount = category.selectedCount
    /**
     * Modifier 7 in category 2 gives 219; the same modifier in another category is another row.
     */
    override fun getDiffId() = modifier.id * 31 + category.id
    /**
     * identityHashCode ties the hash to this Modifier instance, so a copy with equal fields still
     * binds again.
     */
    override fun getHash() = ((count * 31 + groupCount) * 31 + modifier.name.hashCode()) * 31 + System.identityHashCode(modifier)
}

class EntryDiffCallback : DiffUtil.ItemCallback<BasketEntry>() {
    override fun areItemsTheSame(oldItem: BasketEntry, newItem: BasketEntry) =
        oldItem.javaClass == newItem.javaClass && oldItem.getDiffId() == newItem.getDiffId()

    override fun areContentsTheSame(oldItem: BasketEntry, newItem: BasketEntry) = oldItem.getHash() == newItem.getHash()
}

/** Lets a modifier row ask the list to bind all rows again, e.g. after a one-of choice. */
class ModifierNotifyListener(private val adapter: ModifiersAdapter) {
    /**
     * Redraws every row, since one choice can change the counts shown in others.
     */
    fun onChanged() = adapter.notifyDataSetChanged()
}
