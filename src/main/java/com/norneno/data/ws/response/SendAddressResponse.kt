package com.norneno.data.ws.response

import com.norneno.data.dto.address.Address

/**
 * The address as the server stored it, which is null when absent.
 */
class SendAddressResponse(val data: Address? = null) : BaseResponse()
