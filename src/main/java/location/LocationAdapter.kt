/*
 * Lists geocoded addresses in a RecyclerView and reports taps through the constructor's listener.
 * Each row shows a map pin, the address display text and, when non-empty, a description. Each
 * holder stores its last bound address, so its single click listener reports the item currently
 * shown.
 */
package location

import app.ui.loadmore.BaseListAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.bottomdialog.bindView
import com.norneno.data.dto.geolocation.GeoAddress
import ru.NorneNo.EssentukiShawerma.R

class LocationAdapter(val listener: (GeoAddress?) -> Unit) : BaseListAdapter() {

    override fun bindItem(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as LocationViewHolder).bind(getItem(position) as GeoAddress)
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): LocationViewHolder {
        return LocationViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_search_location_list, parent, false))
    }

    inner class LocationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val iconView = itemView.bindView<View>(R.id.item_location_icon)
        private val nameView = itemView.bindView<View>(R.id.item_location_name)
        private val descriptionView = itemView.bindView<View>(R.id.item_location_description)
        /**
         * This stays null until bind runs, so a click before binding passes null to the listener.
         */
        private var address: GeoAddress? = null

        init {
            itemView.setOnClickListener { listener(address) }
        }

        /**
         * Each access casts the bound view; a different view type in the layout throws.
         */
        private val descriptionTextView: TextView get() = descriptionView.value as TextView
        private val iconImageView: ImageView get() = iconView.value as ImageView
        private val nameTextView: TextView get() = nameView.value as TextView

        fun bind(model: GeoAddress) {
            address = model
            iconImageView.setImageResource(R.drawable.ic_mappin)
            nameTextView.text = model.display
            val description = model.description
            val descriptionVisible = description.isNotEmpty()
            // An empty description uses GONE, so the view takes no space. Text is set only when
            // the description is visible.
            descriptionTextView.visibility = if (descriptionVisible) View.VISIBLE else View.GONE
            if (descriptionVisible) {
                descriptionTextView.text = description
            }
        }
    }
}
