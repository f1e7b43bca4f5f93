/*
 * Pre-order settings, plus helpers that also accept a null settings object.
 */
package com.norneno.data.dto.settings

/** mode: "always" (orders are always for later) or "only_work" (pre-order only while open). */
data class PreOrderSettings(
    val enable: Boolean? = null,
    val mode: String? = null,
    val minimumTimeDelivery: Int? = null,
    val minimumTimePickup: Int? = null,
    val maximumDaysDelivery: Long? = null,
    val maximumDaysPickup: Long? = null,
)

/**
 * A null settings object or a null enable both give false, so isAlways and isOnlyWork are then
 * false too.
 */
fun PreOrderSettings?.isEnable(): Boolean = this?.enable == true

fun PreOrderSettings?.isAlways(): Boolean = isEnable() && this?.mode == "always"

fun PreOrderSettings?.isOnlyWork(): Boolean = isEnable() && this?.mode == "only_work"

/**
 * Picks the pickup or the delivery minimum; a null settings object or a missing value gives 0.
 */
fun getMinimumTimeMinutes(settings: PreOrderSettings?, isPickup: Boolean): Int =
    (if (isPickup) settings?.minimumTimePickup else settings?.minimumTimeDelivery) ?: 0

/**
 * Makes the same choice for maximum days, but settings must be non-null; a missing value gives 0.
 */
fun getMaximumTimeDays(settings: PreOrderSettings, isPickup: Boolean): Long =
    (if (isPickup) settings.maximumDaysPickup else settings.maximumDaysDelivery) ?: 0
