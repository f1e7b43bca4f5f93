/*
 * Builds the info-window body for pickup markers placed by MapUtils.addPickupMarkers. The pickup
 * for the tapped marker is bound through PickupAddressViewHolder.bindAddress into a
 * custom_map_marker view. getInfoWindow returns null, so the map wraps that body in its default
 * frame.
 */
package map

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.norneno.data.dto.pickup.PickupAddress
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import pickup.ui.PickupAddressViewHolder
import ru.NorneNo.EssentukiShawerma.R

class PickupInfoWindowAdapter(private val context: Context, private val pickups: List<PickupAddress>) : GoogleMap.InfoWindowAdapter {

    /**
     * The marker's snippet is compared with the pickup id's string form, which
     * addPickupMarkers stores on each marker. An unknown id returns null.
     */
    override fun getInfoContents(marker: Marker): View? {
        val id = marker.snippet
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The detached LinearLayout only supplies layout params; because attachToRoot is false,
        // the inflated view stays unparented.
        val itemView = inflater.inflate(R.layout.custom_map_marker, LinearLayout(context), false)
        pickups.find { id == it.id.toString() }?.let {
            val itemHolder = PickupAddressViewHolder(itemView)
            itemHolder.bindAddress(it)
            return itemHolder.view
        }

        return null
    }

    override fun getInfoWindow(marker: Marker): View? {
        return null
    }
}
