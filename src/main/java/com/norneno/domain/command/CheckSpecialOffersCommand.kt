package com.norneno.domain.command

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.norneno.data.ws.response.CheckSpecialOffersResponse

/** Asks the server which of the offers the signed-in client may use (use limits, first purchase, birthday). */
class CheckSpecialOffersCommand(private val offerIds: List<Int>) : BaseCommand<CheckSpecialOffersResponse>() {
    /**
     * Not cached, so every check asks the server.
     */
    override fun execute(): CheckSpecialOffersResponse {
        // For offerIds 1, 2 and 3 the body is {"ids":[1,2,3]}; an empty list sends an empty array.
        val body = JsonObject().apply { add("ids", JsonArray().apply { offerIds.forEach { add(it) } }) }
        return request(api.checkSpecialOffers(body), CheckSpecialOffersResponse::class.java)
    }
}
