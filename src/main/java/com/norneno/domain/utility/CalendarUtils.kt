/*
 * Compares calendar days and maps DAY_OF_WEEK (Sunday 1 ... Saturday 7) so Monday is 0: Monday 2
 * gives (2 + 5) % 7 = 0.
 */
package com.norneno.domain.utility

import java.util.Calendar

object CalendarUtils {
    fun isSameDay(first: Calendar, second: Calendar): Boolean =
        first.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
            first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)

    /** Monday = 0 ... Sunday = 6, the order of WorkTime.days. */
    fun dayIndex(calendar: Calendar): Int = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7
}
