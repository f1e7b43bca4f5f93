package app.viewholder

import android.view.View
import app.expandable.ExpandableHolder

/** A row that opens and closes its block when its group view is tapped. */
abstract class ToggleViewHolder(view: View) : ExpandableHolder(view) {

    val isActive: Boolean
        get() = isExpanded

    protected fun setupGroup(group: View) {
        group.setOnClickListener { toggle() }
    }

    /**
     * Every open or close repaints the row through refreshColors, which by default does nothing.
     */
    override fun onExpandChanged() = refreshColors()

    open fun refreshColors() {}
}
