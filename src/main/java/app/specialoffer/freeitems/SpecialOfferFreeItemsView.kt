/*
 * Wraps the free-item adapter in an inflated layout with a vertical list and forwards the
 * listeners and the selection limit to it. Items given to setItems are cloned and reset to count 0
 * before they reach the adapter, so each list starts with nothing picked, and getSelectedItems
 * returns the adapter's picks.
 */
package app.specialoffer.freeitems

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norneno.data.dto.cart.CartItem
import ru.NorneNo.EssentukiShawerma.R

class SpecialOfferFreeItemsView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val adapter = SpecialOfferFreeItemsAdapter()
    private val recyclerView: RecyclerView

    init {
        inflate(context, R.layout.custom_special_offer_free_items, this)

        recyclerView = findViewById(R.id.special_offer_free_items_list)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)
    }

    fun setItems(items: List<CartItem>) {
        val cartItems = items.map { it.clone() }
            .onEach { it.count = 0 }
        adapter.setItems(cartItems)
    }

    fun getSelectedItems(): List<CartItem> {
        return adapter.getSelectedItems()
    }

    var changeListener: (() -> Unit)? = null
        set(value) {
            adapter.changeListener = value
            field = value
        }

    var clickListener: ((CartItem) -> Unit)? = null
        set(value) {
            adapter.clickListener = value
            field = value
        }

    /**
     * A value of 1 gives single-choice radio rows; any other value caps the summed counts of all
     * rows.
     */
    var maxItems: Int = 1
        set(value) {
            adapter.selectionMode = value
            field = value
        }
}
