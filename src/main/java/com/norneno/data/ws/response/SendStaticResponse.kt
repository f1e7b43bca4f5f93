package com.norneno.data.ws.response

import com.norneno.data.dto.settings.AppSettings

/** Answer to the application registration: the chain's settings for this app. */
class SendStaticResponse(val data: AppSettings? = null) : BaseResponse()
