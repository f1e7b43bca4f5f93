/*
 * Tells DiffUtil how two basket lists differ. Entries are the same row when their class and
 * getDiffId match, and unchanged when getHash matches.
 */
package basket.entry

import androidx.recyclerview.widget.DiffUtil

class BasketDiffCallback(
    private val old: List<BasketEntry>,
    private val new: List<BasketEntry>,
) : DiffUtil.Callback() {
    override fun getOldListSize() = old.size

    override fun getNewListSize() = new.size

    override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean {
        val oldEntry = old[oldPosition]
        val newEntry = new[newPosition]
        // Comparing the class too keeps entries of different kinds that happen to share an id from
        // being treated as one row.
        return oldEntry.javaClass == newEntry.javaClass && oldEntry.getDiffId() == newEntry.getDiffId()
    }

    override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
        old[oldPosition].getHash() == new[newPosition].getHash()
}
