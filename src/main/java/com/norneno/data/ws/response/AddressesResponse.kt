/*
 * A list of the client's addresses, which is null when absent, alongside the inherited error.
 */
package com.norneno.data.ws.response

import com.norneno.data.dto.address.Address

class AddressesResponse(val data: List<Address>? = null) : BaseResponse()
