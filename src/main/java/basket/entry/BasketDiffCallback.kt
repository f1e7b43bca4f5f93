package basket.entry

import androidx.recyclerview.widget.DiffUtil

class BasketDiffCallback(
    private val old: List<BasketEntry>,
    private val new: List<BasketEntry>,
) : DiffUtil.Callback() {
    override fun getOldListSize() = old.size

    override fun getNewListSize() = new.size

    override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean {
        val o = old[oldPosition]
        val n = new[newPosition]
        return o.javaClass == n.javaClass && o.getDiffId() == n.getDiffId()
    }

    override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
        old[oldPosition].getHash() == new[newPosition].getHash()
}
