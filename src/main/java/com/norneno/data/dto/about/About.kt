package com.norneno.data.dto.about

import com.norneno.data.dto.delivery.TimePeriod
import com.norneno.data.dto.delivery.WorkTime

/** The company card shown on the about screen. */
data class About(
    val name: String = "",
    val description: String? = null,
    val phones: List<String> = emptyList(),
    val email: String? = null,
    val site: String? = null,
    val workTime: AboutWorkTime? = null,
    val socialNetworks: List<SocialNetwork> = emptyList(),
)

/** The office hours per weekday, Monday first. */
data class AboutWorkTime(val days: List<List<TimePeriod>> = emptyList()) {
    /**
     * Reuses WorkTime's formatting, so it gives null when no days are given.
     */
    val daysGlued: String? get() = WorkTime(days).daysGlued
}

/**
 * Both fields default to empty strings, never null.
 */
data class SocialNetwork(val name: String = "", val link: String = "")

data class Document(val name: String = "", val url: String = "")
