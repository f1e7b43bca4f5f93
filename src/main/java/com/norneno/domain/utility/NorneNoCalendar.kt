package com.norneno.domain.utility

import java.util.Calendar
import java.util.TimeZone

/** Calendars in the time zone of the chosen location (the device zone unless one is set). */
object NorneNoCalendar {
    /**
     * Set it when the location changes. Calendars and formats made earlier keep the old zone.
     */
    var timeZone: TimeZone = TimeZone.getDefault()

    /**
     * Lets Java callers write NorneNoCalendar.getInstance().
     */
    @JvmStatic
    fun getInstance(): Calendar = Calendar.getInstance(timeZone)
}
