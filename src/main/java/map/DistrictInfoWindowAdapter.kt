/*
 * Supplies the map's info-window body for district markers. The tapped marker's snippet is matched
 * against the given districts, and the match is bound through PickupAddressViewHolder.bindDistrict
 * into a custom_map_marker view. Because getInfoWindow returns null, the map places that body
 * inside its default window frame.
 */
package map

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.norneno.data.dto.locations.District
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import pickup.ui.PickupAddressViewHolder
import ru.NorneNo.EssentukiShawerma.R

class DistrictInfoWindowAdapter(private val context: Context, private val districts: List<District>) :
    GoogleMap.InfoWindowAdapter {

    /**
     * The marker's snippet is compared with the district id as a string. Markers with no
     * matching district return null.
     */
    override fun getInfoContents(marker: Marker): View? {
        val code = marker.snippet
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The view is inflated before the lookup, so it is built even when no district matches.
        // The detached LinearLayout only supplies layout params, since attachToRoot is false.
        val itemView = inflater.inflate(R.layout.custom_map_marker, LinearLayout(context), false)
        districts.find { code == it.id.toString() }?.let {
            val itemHolder = PickupAddressViewHolder(itemView)
            itemHolder.bindDistrict(it)
            return itemHolder.view
        }

        return null
    }

    override fun getInfoWindow(marker: Marker): View? {
        return null
    }
}
