package animation

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/** Rows whose count or price changed are redrawn in place, without the cross-fade. */
class BasketItemAnimator : DefaultItemAnimator() {
    /**
     * Returning true keeps one holder for every change, so no old-and-new cross-fade runs.
     */
    override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder, payloads: MutableList<Any>) = true
}
