package app.specialoffer.freeitems

import android.view.View
import app.bottomdialog.ColorUtils

/** The accent colour of the theme, for the selected radio mark. */
class ColorSelectedLoader(private val itemView: View) : () -> Int {
    /**
     * Read from the view's context at each call.
     */
    override fun invoke() = ColorUtils.getAccentColor(itemView.context)
}

/** A row's counter: the new count goes to the row's item and every row is rebound against the new total. */
class CounterChangeListener(
    private val adapter: SpecialOfferFreeItemsAdapter,
    private val holder: SpecialOfferFreeItemsAdapter.ItemViewHolder,
) : (Int) -> Unit {
    override fun invoke(count: Int) {
        // Written before the rebind so every row sees the new total.
        holder.boundItem?.count = count
        adapter.rebindHolders()
        adapter.changeListener?.invoke()
    }
}
