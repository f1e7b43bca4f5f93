/*
 * Each format takes the zone NorneNoCalendar holds when it is built; later zone changes miss
 * existing formats, and locationDateTimeFormat builds a new one per read.
 */
package com.norneno.domain.utility

import java.text.SimpleDateFormat
import java.util.Locale

/** A date format in the location's time zone. */
class NorneNoDateFormat(pattern: String, locale: Locale = Locale.getDefault()) : SimpleDateFormat(pattern, locale) {
    init {
        timeZone = NorneNoCalendar.timeZone
    }

    companion object {
        @JvmStatic
        val locationDateTimeFormat: NorneNoDateFormat get() = NorneNoDateFormat("dd.MM.yyyy HH:mm")
    }
}
