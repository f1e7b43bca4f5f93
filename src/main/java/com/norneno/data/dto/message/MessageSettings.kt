package com.norneno.data.dto.message

/** What the server says to show after an order: texts and the minutes an operator needs to call. */
data class MessageSettings(
    val permanentClient: Boolean? = null,
    val prepaymentOrder: Boolean? = null,
    val minutes: Int? = null,
    val customTexts: CustomTexts? = null,
) {
    /**
     * There is one text for each combination of prepayment or not with work or not work.
     */
    data class CustomTexts(
        val prepaymentAndNotWork: String? = null,
        val prepaymentAndWork: String? = null,
        val notWork: String? = null,
        val work: String? = null,
    )
}
