package com.norneno.data.ws.response

import com.norneno.data.dto.message.MessageSettings
import com.norneno.data.dto.payment.D3S

/** The answer about an order paid online: created, in processing, checked; or a 3-DS step to pass. */
class SendWebOrderResponse : BaseResponse() {
    val isError: Boolean = false
    val isCompleted: Boolean = false
    val orderId: String = ""
    val sumToPay: Double? = null
    val messageSettings: MessageSettings? = null
    /**
     * Read through get3DS; a non-null value is the 3-DS step the payment still has to pass.
     */
    private val d3s: D3S? = null

    fun get3DS(): D3S? = d3s
}
