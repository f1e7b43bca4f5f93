package com.norneno.data.ws.response

import com.norneno.data.dto.message.MessageSettings

/**
 * Result of placing an order; every field defaults to false or null when absent.
 */
class SendOrderResponse : BaseResponse() {
    val isError: Boolean = false
    val orderId: String? = null
    val sumToPay: Double? = null
    val messageSettings: MessageSettings? = null
}
