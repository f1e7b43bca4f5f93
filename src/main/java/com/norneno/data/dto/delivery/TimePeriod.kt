/*
 * A work period as start and end strings. An empty start means a day off; 00:00 to 24:00, 23:59 or
 * 00:00 counts as all day.
 */
package com.norneno.data.dto.delivery

data class TimePeriod(val start: String = "", val end: String = "") {
    val glued: String get() = "$start–$end"

    val isDayOff: Boolean get() = start.isEmpty()

    val isAllDay: Boolean get() = start == "00:00" && (end == "24:00" || end == "23:59" || end == "00:00")

    override fun toString() = glued
}
