package com.norneno.domain.managers

import com.norneno.data.dto.delivery.TimePeriod
import com.norneno.data.dto.settings.getMinimumTimeMinutes
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import java.util.Calendar

/** Working hours and lead time of the chosen way to get the order: pickup point or district. */
object PickupDeliveryManager {

    class TimeWork(val periods: List<TimePeriod>)

    /**
     * No branch or no schedule gives an empty list, the same as a closed day.
     * DeliveryManager.isWork treats a missing schedule as open instead.
     */
    fun getTimeWork(calendar: Calendar): TimeWork =
        TimeWork(DeliveryManager.getPeriods(LocationPref.baseBranch()?.workTime, calendar).orEmpty())

    /** The shortest time in minutes from now to a pre-order. */
    fun minimumTimeGlobal(): Int =
        getMinimumTimeMinutes(SettingsPref.regionalSettings?.preOrderSettings, LocationPref.isPickup)
}
