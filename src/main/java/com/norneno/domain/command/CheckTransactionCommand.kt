package com.norneno.domain.command

import com.norneno.data.ws.response.SendWebOrderResponse
import com.norneno.domain.exception.ServerException

/** Asks whether the order has been paid; an unpaid order is an error, so the caller retries. */
class CheckTransactionCommand(private val orderId: String) : BaseCommand<SendWebOrderResponse>() {
    override fun execute() = request(api.checkTransaction(orderId), SendWebOrderResponse::class.java).also {
        // An error flag and an unfinished order throw the same code, with no message.
        if (it.isError || !it.isCompleted) throw ServerException("transaction_not_paid", null)
    }
}
