/*
 * Response bodies for order history, cancelling an order and completing one; both flags default to
 * false.
 */
package com.norneno.data.ws.response

import com.norneno.data.dto.history.Order

class OrderHistoryResponse(val orders: List<Order>? = null) : BaseResponse()

class CancelOrderResponse(val isSuccess: Boolean = false) : BaseResponse()

class CompleteResponse(val isSuccess: Boolean = false) : BaseResponse()
