/*
 * Sends an order to be paid on delivery and returns the server's answer.
 */
package com.norneno.domain.command

import com.norneno.data.ws.response.SendOrderResponse
import query.GeoQuery

/** Sends an order paid on delivery. */
class SendOrderCommand(private val order: GeoQuery) : BaseCommand<SendOrderResponse>() {
    override fun execute() = request(api.sendOrder(order), SendOrderResponse::class.java)
}
