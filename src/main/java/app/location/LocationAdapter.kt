/*
 * Lists locations, each row showing an icon and a name, plus a delivery schedule and an open or
 * closed label for districts only. Rows are created by createItemViewHolder and filled by
 * bindItem, which casts both the holder and the item, so the list must hold only LocationModel
 * entries. Each holder remembers the id of the model it last bound and passes that id to the
 * listener on tap. A district's schedule comes from the district in the saved city whose numeric
 * id matches the model id, and DeliveryManager decides the wording and colour.
 */
package app.location

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norneno.data.dto.locations.LocationModel
import com.norneno.data.dto.locations.LocationModelType
import com.norneno.data.pref.LocationPref
import com.norneno.domain.managers.DeliveryManager
import app.bottomdialog.ColorUtils
import app.bottomdialog.ResourceUtils
import app.bottomdialog.bindView
import app.bottomdialog.hide
import app.bottomdialog.setVisible
import app.bottomdialog.show
import app.ui.loadmore.BaseListAdapter
import ru.NorneNo.EssentukiShawerma.R

/**
 * The listener receives the tapped row's model id, which may be null.
 */
class LocationAdapter(
  val listener: (String?) -> Unit
) : BaseListAdapter() {

  override fun createItemViewHolder(parent: ViewGroup, viewType: Int): LocationViewHolder {
    return LocationViewHolder(
      LayoutInflater.from(parent.context)
        .inflate(R.layout.item_location_list, parent, false)
    )
  }

  override fun bindItem(holder: RecyclerView.ViewHolder, position: Int) {
    (holder as LocationViewHolder).bind(getItem(position) as LocationModel)
  }

  inner class LocationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val iconView by itemView.bindView<ImageView>(R.id.item_location_icon)
    private val nameView by itemView.bindView<TextView>(R.id.item_location_name)
    private val workTimeView = itemView.findViewById<TextView>(R.id.item_location_work_time)
    private val openView = itemView.findViewById<TextView>(R.id.item_location_work)
    private val closeView = itemView.findViewById<TextView>(R.id.item_location_not_work)
    private val infoContainer = itemView.findViewById<LinearLayout>(R.id.location_info_container)
    /**
     * Colours are resolved once per holder, not on every bind.
     */
    private val colorWhite = ColorUtils.getThemeColor(itemView.context, R.attr.colorMainTextLight)
    private val colorRed = ColorUtils.getColor(itemView.context, R.color.pinkish_red)
    private val colorGreen = ColorUtils.getColor(itemView.context, R.color.pea_green)

    /**
     * Rewritten on every bind, so the click handler, set only once in init, reports the item the
     * holder currently shows.
     */
    private var selectedId: String? = null

    init {
      itemView.setOnClickListener {
        listener(selectedId)
      }
    }

    fun bind(locationModel: LocationModel) {
      selectedId = locationModel.modelId
      iconView.setImageResource(locationModel.iconResId)
      nameView.text = locationModel.name
      if (locationModel.modelType == LocationModelType.DISTRICT) {
        // The block is shown first, then hidden again by the early returns below when no matching
        // district exists.
        infoContainer.visibility = View.VISIBLE
        // With no saved city or no matching district, the block is hidden, as it has no schedule
        // to show.
        val city = LocationPref.city ?: return infoContainer.hide()
        // The model id is parsed as an Int and compared with each district id; a null model id
        // matches no district.
        val district = city.districts?.firstOrNull { selectedId?.toInt() == it.id } ?: return infoContainer.hide()
        val timePeriod = DeliveryManager.getGluedTimePeriod(workTime = district.workTime)
        workTimeView.show()
        val isWork = DeliveryManager.isAddressWork(district.workTime)
        // Round-the-clock delivery shows green text with both labels hidden. A day off shows red
        // text with both labels hidden. Otherwise the period appears in the main text colour,
        // followed by exactly one label, open or closed, as chosen by isAddressWork.
        when {
          timePeriod.isAllDay -> {
            workTimeView.text = ResourceUtils.getString(R.string.location_we_deliver_24_7)
            workTimeView.setTextColor(colorGreen)
            openView.hide()
            closeView.hide()
          }
          timePeriod.isDayOff -> {
            workTimeView.setTextColor(colorRed)
            workTimeView.text = ResourceUtils.getString(R.string.about_day_off)
            openView.setVisible(false)
            closeView.setVisible(false)
          }
          else -> {
            workTimeView.setTextColor(colorWhite)
            // The trailing comma joins the period text to whichever label follows it.
            workTimeView.text = timePeriod.toString() + ","
            openView.setVisible(isWork)
            closeView.setVisible(!isWork)
          }
        }
      } else {
        // Holders are reused, so a non-district row must hide a block that an earlier district
        // bind may have shown.
        infoContainer.hide()
      }
    }
  }
}
