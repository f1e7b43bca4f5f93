/*
 * Draws two equal-width tabs over a place line and turns taps into onClick calls carrying a
 * SwitcherType and whether the place line was tapped. The view holds no state of its own: update
 * reads LocationPref, SettingsPref and UserPref each time. It must therefore be called after those
 * change for the tabs and place line to match them. A tab tap reports its own type whichever tab
 * is currently selected.
 */
package com.norneno.presentation.base.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import ru.NorneNo.EssentukiShawerma.R

/**
 * Delivery and pickup tabs over the chosen district or pickup point. Tapping the other tab switches
 * the method; tapping the place line always opens the list to change it (the saved addresses in geolocation mode).
 */
class PickupDeliverySwitcherView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * NONE is never produced by this view's taps.
     */
    enum class SwitcherType { PICKUPS, DISTRICTS, ADDRESSES, NONE }

    private val deliveryTab = tab(R.string.menu_delivery)
    private val pickupTab = tab(R.string.menu_pickup)
    private val placeView = TextView(context)
    /**
     * The Boolean is true only for taps on the place line.
     */
    var onClick: ((SwitcherType, Boolean) -> Unit)? = null

    init {
        orientation = VERTICAL
        val tabs = LinearLayout(context)
        tabs.addView(deliveryTab, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        tabs.addView(pickupTab, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(tabs)
        val pad = (8 * resources.displayMetrics.density).toInt()
        // The place line gets 16 dp side padding and 8 dp top and bottom padding.
        placeView.setPadding(2 * pad, pad, 2 * pad, pad)
        addView(placeView)
        deliveryTab.setOnClickListener { onClick?.invoke(SwitcherType.DISTRICTS, false) }
        pickupTab.setOnClickListener { onClick?.invoke(SwitcherType.PICKUPS, false) }
        placeView.setOnClickListener {
            // In geolocation mode delivery goes by the saved address, so its line opens the saved addresses.
            val type = if (LocationPref.isPickup) SwitcherType.PICKUPS else if (SettingsPref.isGeolocationMode) SwitcherType.ADDRESSES else SwitcherType.DISTRICTS
            onClick?.invoke(type, true)
        }
    }

    private fun tab(title: Int) = TextView(context).apply {
        setText(title)
        gravity = Gravity.CENTER
        val pad = (10 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
    }

    fun update() {
        val pickup = LocationPref.isPickup
        deliveryTab.isSelected = !pickup
        pickupTab.isSelected = pickup
        deliveryTab.alpha = if (pickup) 0.5f else 1f
        pickupTab.alpha = if (pickup) 1f else 0.5f
        // In a single-mode location the other tab is hidden; both tabs stay when neither mode
        // check holds.
        deliveryTab.visibility = if (LocationPref.isOnlyPickupMode()) GONE else VISIBLE
        pickupTab.visibility = if (LocationPref.isOnlyDeliveryMode()) GONE else VISIBLE
        // The saved street and house are used only in geolocation mode and when the address is
        // complete; otherwise delivery falls back to the district name.
        val address = UserPref.userAddress.takeIf { SettingsPref.isGeolocationMode && it.isComplete() }?.let { "${it.street}, ${it.house}" }
        // For pickup, a null pickup address leaves the line empty, with no fallback.
        placeView.text = if (pickup) LocationPref.pickup?.getShowingPickupAddress() else address ?: LocationPref.district?.name
        // An empty line is hidden, so the view shrinks to just the tabs.
        placeView.visibility = if (placeView.text.isNullOrEmpty()) GONE else VISIBLE
    }
}
