package com.norneno.data.dto.settings

import com.norneno.data.dto.PersonalFields
import com.norneno.data.dto.payment.Payment

/**
 * Settings of the chosen branch. Every part may be null, so each caller picks its own default for
 * a missing value.
 */
data class RegionalSettings(
    val preOrderSettings: PreOrderSettings? = null,
    val info: Info? = null,
    val chat: ChatSettings? = null,
    /** The ways to pay an order in this branch. */
    val payments: List<Payment>? = null,
    /** The order sum from which delivery is free; 0 or none: no such threshold. */
    val freeDeliverySum: Double? = null,
    /** Per form group, the names of the fields the user fills (e.g. address: street, house...). */
    val fields: Map<PersonalFields, List<String>>? = null,
) {
    data class Info(val notice: String? = null, val options: Options? = null)
    data class Options(val isBlockApp: Boolean? = null)
    data class ChatSettings(val uploadFiles: Boolean? = null, val updateMessageStatuses: Boolean? = null)
}
