/*
 * Deletes the saved address with the given id through the shop API.
 */
package com.norneno.domain.command

import com.norneno.data.ws.response.BaseResponse

class DeleteAddressCommand(private val id: Int) : BaseCommand<BaseResponse>() {
    override fun execute() = request(api.deleteAddress(id), BaseResponse::class.java)
}
