package com.norneno.domain.command

import com.norneno.data.dto.address.Address
import com.norneno.data.ws.response.SendAddressResponse

/** Creates the address, or updates the one with its id. */
class SendAddressCommand(private val address: Address) : BaseCommand<SendAddressResponse>() {
    /**
     * Not cached; the address list is loaded from the server again.
     */
    override fun execute() = request(api.sendAddress(address), SendAddressResponse::class.java)
}
