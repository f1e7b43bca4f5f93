package com.norneno.domain.command

import com.norneno.data.ws.response.AddressesResponse

/** Not cached: saving or deleting an address must show in the next list. */
class GetAddressesCommand : BaseCommand<AddressesResponse>() {
    /**
     * Server errors in the answer are thrown by request.
     */
    override fun execute() = request(api.getAddresses(), AddressesResponse::class.java)
}
