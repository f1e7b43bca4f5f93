package com.norneno.data.ws.response

import com.norneno.data.dto.feedback.FeedBack
import com.norneno.data.dto.feedback.OrderFeedback

class FeedBackResponse(val feedBacks: List<FeedBack>? = null) : BaseResponse()

/** Orders of the client that may still get a review. */
class OrderFeedBackResponse(val orders: List<OrderFeedback>? = null) : BaseResponse()

/**
 * isSuccess stays false when the answer omits it, so a missing flag reads as failure.
 */
class SendFeedBackResponse(val isSuccess: Boolean = false) : BaseResponse()
