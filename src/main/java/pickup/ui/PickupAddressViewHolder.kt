/*
 * Shows a pickup address or a district in one row: its name, the uppercased address text and its
 * work-time state. The bind methods store the item, and the click handler later passes it to the
 * matching listener. The three colours are resolved once when the holder is built. bindWorkTime
 * asks DeliveryManager for the combined time period and for whether the place is working now, and
 * then picks the text, the colour and the open or closed badge.
 */
package pickup.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.bottomdialog.ResourceUtils
import app.bottomdialog.getColorCompat
import app.bottomdialog.getThemeColor
import app.bottomdialog.hide
import app.bottomdialog.setVisible
import app.bottomdialog.show
import app.options.DrawableFactory
import com.norneno.data.dto.BaseBranch
import com.norneno.data.dto.locations.District
import com.norneno.data.dto.pickup.PickupAddress
import com.norneno.domain.managers.DeliveryManager
import java.util.Locale
import ru.NorneNo.EssentukiShawerma.R

class PickupAddressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Gives callers the row view without going through itemView.
     */
    val view: View get() = itemView

    //View
    private val nameView: TextView = itemView.findViewById(R.id.item_location_name)
    private val addressView: TextView = itemView.findViewById(R.id.item_location_address_details)
    private val workTimeView: TextView = itemView.findViewById(R.id.item_location_work_time)
    private val openView: TextView = itemView.findViewById(R.id.item_location_open)
    private val closeView: TextView = itemView.findViewById(R.id.item_location_close)

    //Colors
    private val defaultTextColor: Int = itemView.context.getThemeColor(R.attr.colorMainTextLight)
    private val dayOffColor: Int = itemView.context.getColorCompat(R.color.pinkish_red)
    private val openColor: Int = itemView.context.getColorCompat(R.color.pea_green)

    //Data
    private var selectedAddress: PickupAddress? = null
    private var selectedDistrict: District? = null
    private var addressClickListener: ((PickupAddress) -> Unit)? = null
    private var districtClickListener: ((District) -> Unit)? = null

    /**
     * Both stored items are checked on each click. Neither field is cleared by the other bind
     * method, so a holder bound to an address and then to a district fires both listeners.
     */
    init {
        itemView.setOnClickListener {
            selectedAddress?.let { addressClickListener?.invoke(it) }
            selectedDistrict?.let { districtClickListener?.invoke(it) }
        }
    }

    /**
     * The district's name is used both as the title and as the address line.
     */
    fun bindDistrict(district: District) {
        this.selectedDistrict = district
        bindWorkTime(district, district.name)
    }

    fun bindAddress(address: PickupAddress) {
        this.selectedAddress = address
        bindWorkTime(address, address.address)
    }

    private fun bindWorkTime(item: BaseBranch, address: String) {
        nameView.text = item.name
        // Locale.US keeps the uppercasing the same on every device locale, for example for the
        // Turkish dotted i.
        addressView.text = address.uppercase(Locale.US)

        val timePeriod = DeliveryManager.getGluedTimePeriod(workTime = item.workTime)
        // The work-time line is made visible in every case, while the badges are hidden in two of
        // the three cases below.
        workTimeView.show()

        val isOnTime = DeliveryManager.isAddressWork(item.workTime)

        // All-day places show green text and no badge. Days off show the day-off text in red and
        // no badge. Otherwise the period is shown in the default colour with a trailing comma, and
        // exactly one of the open or closed badges is shown, chosen by isOnTime.
        when {
            timePeriod.isAllDay -> {
                workTimeView.text = ResourceUtils.getString(R.string.pickup_address_all_day)
                workTimeView.setTextColor(openColor)
                openView.hide()
                closeView.hide()
            }
            else -> {
                val dayOff = timePeriod.isDayOff
                workTimeView.setTextColor(if (dayOff) dayOffColor else defaultTextColor)
                workTimeView.text = if (dayOff) ResourceUtils.getString(R.string.about_day_off) else "$timePeriod,"
                openView.setVisible(isOnTime && !dayOff)
                closeView.setVisible(!isOnTime && !dayOff)
            }
        }
    }

    /**
     * Replaces the row background with a selector drawable built for this context.
     */
    fun applyBackground() {
        itemView.background = DrawableFactory.createDefaultSelectorDrawable(itemView.context, 0f)
    }

    fun setAddressClickListener(addressClickListener: ((PickupAddress) -> Unit)?) {
        this.addressClickListener = addressClickListener
    }

    fun setDistrictClickListener(districtClickListener: ((District) -> Unit)?) {
        this.districtClickListener = districtClickListener
    }
}
