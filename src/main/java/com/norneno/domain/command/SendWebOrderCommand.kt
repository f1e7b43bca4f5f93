package com.norneno.domain.command

import com.norneno.data.ws.response.SendWebOrderResponse
import query.GeoQuery

/** action "new" creates an order to be paid online; "processing" sends a Google Pay token for it. */
class SendWebOrderCommand(private val action: String, private val params: GeoQuery) : BaseCommand<SendWebOrderResponse>() {
    /**
     * action is sent as given; not cached, so every call posts anew.
     */
    override fun execute() = request(api.sendWebOrder(action, params), SendWebOrderResponse::class.java)
}
