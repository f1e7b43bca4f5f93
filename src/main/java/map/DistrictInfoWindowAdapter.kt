package map

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.norneno.data.dto.locations.District
import p7.c_2
import pickup.ui.PickupAddressViewHolder
import r7.e
import ru.NorneNo.EssentukiShawerma.R

class DistrictInfoWindowAdapter(private val context: Context, private val districts: List<District>) :
    c_2.b_2 {

    /**
     * The marker's value from b() is compared with the district id as a string. Markers with no
     * matching district return null.
     */
    override fun a(marker: e): View? {
        val code = marker.b()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemView = inflater.inflate(R.layout.custom_map_marker, LinearLayout(context), false)
        districts.find { code == it.id.toString() }?.let {
            val itemHolder = PickupAddressViewHolder(itemView)
            itemHolder.bindDistrict(it)
            return itemHolder.view
        }

        return null
    }

    /**
     * Returning null here keeps the default frame around the content built above.
     */
    override fun b(marker: e): View? {
        return null
    }
}
