package com.norneno.data.ws.response

/**
 * A bare success flag, which defaults to false.
 */
class SuccessResponse(val isSuccess: Boolean = false) : BaseResponse()
