package com.norneno.data.dto

import com.norneno.data.dto.delivery.WorkTime

/**
 * Every field has a default, so a branch can be built with none given.
 */
open class BaseBranch(
    val id: Int = 0,
    val name: String = "",
    val workTime: WorkTime? = null,
    val phone: String? = null,
    /** The minimum order sum here; null or 0 when there is none. */
    val minSum: Double? = null,
)
