package map

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.norneno.data.dto.pickup.PickupAddress
import p7.c_2
import pickup.ui.PickupAddressViewHolder
import r7.e
import ru.NorneNo.EssentukiShawerma.R

class PickupInfoWindowAdapter(private val context: Context, private val pickups: List<PickupAddress>) : c_2.b_2 {

    /**
     * The marker's value from b() is compared with the pickup id's string form, which
     * addPickupMarkers stores on each marker. An unknown id returns null.
     */
    override fun a(marker: e): View? {
        val id = marker.b()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemView = inflater.inflate(R.layout.custom_map_marker, LinearLayout(context), false)
        pickups.find { id == it.id.toString() }?.let {
            val itemHolder = PickupAddressViewHolder(itemView)
            itemHolder.bindAddress(it)
            return itemHolder.view
        }

        return null
    }

    /**
     * Returning null keeps the default info window frame.
     */
    override fun b(marker: e): View? {
        return null
    }
}
