package com.norneno.data.dto.delivery

/** Periods per weekday, Monday first; an empty day is a day off. */
data class WorkTime(val days: List<List<TimePeriod>> = emptyList()) {
    /**
     * Expects at most seven days, with index 0 as Mon. For example, "Mon: 09:00–18:00\nTue: -".
     */
    val daysGlued: String?
        get() = if (days.isEmpty()) null else days.mapIndexed { i, periods ->
            DAY_NAMES[i] + ": " + if (periods.isEmpty()) "-" else periods.joinToString(", ") { it.glued }
        }.joinToString("\n")

    companion object {
        private val DAY_NAMES = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
    }
}
