package com.norneno.data.dto.payment

import java.io.Serializable

/** A way to pay an order, as the server offers it for the branch. */
data class Payment(
    val type: PaymentType = PaymentType.OFFLINE,
    val name: String? = null,
    val urlBack: UrlBack? = null,
    val merchantId: String? = null,
    val gateway: String? = null,
    val status: PaymentStatus? = null,
) : Serializable {
    /**
     * Everything but OFFLINE, GOOGLE_PAY included, counts as online.
     */
    val isOnlinePay: Boolean get() = type != PaymentType.OFFLINE
}
