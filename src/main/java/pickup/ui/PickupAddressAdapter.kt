/*
 * Adapts a list of PickupAddress items to rows on top of BaseListAdapter. createItemViewHolder
 * inflates each row and routes the row's address click to this adapter's listener. bindItem then
 * applies the background and binds the address at the given position. The click lambda reads the
 * listener field when the click happens, so setListener also works after holders have been
 * created.
 */
package pickup.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norneno.data.dto.pickup.PickupAddress
import ru.NorneNo.EssentukiShawerma.R
import app.ui.loadmore.BaseListAdapter

class PickupAddressAdapter : BaseListAdapter() {
    private var listener: ((PickupAddress) -> Unit)? = null

    override fun bindItem(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast assumes every holder passed in was made by createItemViewHolder.
        holder as PickupAddressViewHolder
        holder.applyBackground()
        holder.bindAddress(getItem(position) as PickupAddress)
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): PickupAddressViewHolder {
        return PickupAddressViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_pickup_addresses, parent, false)).apply {
            setAddressClickListener { listener?.invoke(it) }
        }
    }

    fun setListener(listener: (PickupAddress) -> Unit) {
        this.listener = listener
    }
}
