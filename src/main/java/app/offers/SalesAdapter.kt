/*
 * Binds `Sale` items into rows inflated from `list_item_sale`, handing each row its `Sale` object.
 * `BaseListAdapter` supplies the items through `getItem`.
 */
package app.offers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norneno.data.dto.sale.Sale
import com.norneno.presentation.feature.sale.view.SalesItemView
import ru.NorneNo.EssentukiShawerma.R
import app.ui.loadmore.BaseListAdapter

class SalesAdapter : BaseListAdapter() {

    init {
        enabled = false
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int) = SaleViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_sale, parent, false)
    )

    override fun bindItem(holder: RecyclerView.ViewHolder, position: Int)
        = bindSaleItem(holder as SaleViewHolder, position)

    /**
     * Every item at `position` must be a `Sale`, or the cast throws `ClassCastException`.
     */
    fun bindSaleItem(holder: SaleViewHolder, position: Int) = holder.bind(getItem(position) as Sale)

    inner class SaleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // The root view of `list_item_sale` must be a `SalesItemView`, or constructing the holder
        // throws.
        private val salesView = itemView as SalesItemView

        fun bind(sale: Sale) {
            salesView.sale = sale
        }
    }
}
