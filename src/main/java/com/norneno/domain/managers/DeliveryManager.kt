package com.norneno.domain.managers

import com.norneno.data.dto.BaseBranch
import com.norneno.data.dto.delivery.TimePeriod
import com.norneno.data.dto.delivery.WorkTime
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.utility.CalendarUtils
import com.norneno.domain.utility.NorneNoCalendar
import java.util.Calendar

/** Working hours of districts and pickup points. A branch without a schedule counts as always open. */
object DeliveryManager {

    /** The chosen district, or any district of the city when none is chosen, works at [calendar]. */
    fun isDistrictWork(calendar: Calendar = NorneNoCalendar.getInstance(), includeEnd: Boolean = false): Boolean =
        isAnyWork(LocationPref.district ?: LocationPref.city?.districts, calendar, includeEnd)

    /**
     * Like districts: the chosen pickup point, or else any pickup point in the list.
     */
    fun isPickupWork(calendar: Calendar = NorneNoCalendar.getInstance(), includeEnd: Boolean = false): Boolean =
        isAnyWork(LocationPref.pickup ?: LocationPref.pickupAddresses, calendar, includeEnd)

    /**
     * Null or any other type counts as closed. A single branch without a schedule counts as open.
     */
    private fun isAnyWork(branches: Any?, calendar: Calendar, includeEnd: Boolean): Boolean = when (branches) {
        is BaseBranch -> isWork(branches.workTime, calendar, includeEnd)
        is List<*> -> branches.any { it is BaseBranch && isWork(it.workTime, calendar, includeEnd) }
        else -> false
    }

    fun isAddressWork(workTime: WorkTime?): Boolean = isWork(workTime, NorneNoCalendar.getInstance(), false)

    /** Today's period; several periods of a day are glued from the first start to the last end. */
    fun getGluedTimePeriod(workTime: WorkTime?, calendar: Calendar = NorneNoCalendar.getInstance()): TimePeriod {
        // No schedule at all means the whole day.
        val periods = getPeriods(workTime, calendar) ?: return TimePeriod("00:00", "24:00")
        // A closed day gives an empty TimePeriod. The periods are assumed to be in time order, so
        // 10:00–14:00 and 15:00–22:00 become 10:00–22:00.
        return if (periods.isEmpty()) TimePeriod() else TimePeriod(periods.first().start, periods.last().end)
    }

    /** The periods of the calendar's weekday; null when there is no schedule at all. */
    fun getPeriods(workTime: WorkTime?, calendar: Calendar): List<TimePeriod>? =
        workTime?.days?.takeIf { it.isNotEmpty() }?.let { it.getOrNull(CalendarUtils.dayIndex(calendar)).orEmpty().filterNot { p -> p.isDayOff } }

    /**
     * Whether the time of [calendar] falls into a period of its day, or into the part after midnight
     * of a period of the day before that ends next day (e.g. 18:00–02:00). [includeEnd] also accepts
     * the closing minute itself.
     */
    fun isWork(workTime: WorkTime?, calendar: Calendar, includeEnd: Boolean): Boolean {
        // No schedule means always open.
        val today = getPeriods(workTime, calendar) ?: return true
        // Minute of the day, e.g. 14:30 is 870.
        val minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        // Cloned so the caller's calendar is not moved back a day.
        val yesterday = (calendar.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
        return today.any { p ->
            val start = minutes(p.start)
            val end = minutes(p.end)
            // An end at or before the start runs past midnight, so today it covers everything from
            // the start on. With 10:00–22:00, 22:00 counts only with includeEnd.
            if (end > start) minute >= start && (minute < end || includeEnd && minute == end)
            else minute >= start
        } || getPeriods(workTime, yesterday).orEmpty().any { p ->
            val end = minutes(p.end)
            // Yesterday's overnight tail: with 18:00–02:00 the end is 120, so 01:30 (90) is open.
            end <= minutes(p.start) && (minute < end || includeEnd && minute == end)
        }
    }

    /**
     * Missing or non-numeric parts read as 0, so "24:00" is 1440 and "9" is 540.
     */
    private fun minutes(time: String): Int =
        time.split(":").let { (it.getOrNull(0)?.toIntOrNull() ?: 0) * 60 + (it.getOrNull(1)?.toIntOrNull() ?: 0) }

    /**
     * Without regional settings this is 0.0, which isFreeDelivery treats as no threshold.
     */
    fun getMinSumForFreeDelivery(): Double = SettingsPref.regionalSettings?.freeDeliverySum ?: 0.0
}
