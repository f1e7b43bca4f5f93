package com.norneno.domain.utility

import java.util.Calendar

object DateUtils {
    /** Moves the calendar to the weekday [day] (1 = Monday ... 7 = Sunday) of its week. */
    fun setDayToCalendar(calendar: Calendar, day: Int) {
        // Maps 1 (Monday) to Calendar.MONDAY, which is 2, and 7 (Sunday) to Calendar.SUNDAY, which
        // is 1.
        calendar.set(Calendar.DAY_OF_WEEK, day % 7 + 1)
    }
}
