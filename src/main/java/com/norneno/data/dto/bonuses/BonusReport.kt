package com.norneno.data.dto.bonuses

/** One accrual or write-off of bonus points. */
data class BonusReport(
    val id: String = "",
    val type: BonusType? = null,
    val amount: Int = 0,
    val date: String = "",
    val description: String? = null,
)

/**
 * The reasons points are accrued or written off.
 */
enum class BonusType { BIRTHDAY, ORDER, FEEDBACK, PROMO_CODE, REGISTRATION, GIFT, REFERRAL }
