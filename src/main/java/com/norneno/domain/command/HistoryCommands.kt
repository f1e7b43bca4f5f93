package com.norneno.domain.command

import app.ui.orderdetails.OrderRepository
import com.norneno.data.ws.response.CancelOrderResponse
import com.norneno.data.ws.response.CompleteResponse
import com.norneno.data.ws.response.OrderHistoryResponse

/** A page of the client's orders: the first with a null [orderId], else the page after that order. */
class GetOrderHistoryCommand(private val orderId: String?, private val offset: Int) : BaseCommand<OrderHistoryResponse>() {
    /**
     * Not cached, so every page comes from the server.
     */
    override fun execute() = request(api.getOrderHistory(orderId, offset), OrderHistoryResponse::class.java)
}

/** Loads one order again and puts the fresh copy into OrderRepository. */
class UpdateOrderHistoryCommand(private val orderId: String) : BaseCommand<CompleteResponse>() {
    override fun execute(): CompleteResponse {
        // Only the first order is used; an empty answer returns CompleteResponse(false) and leaves
        // OrderRepository as it was.
        val order = request(api.getOrder(orderId), OrderHistoryResponse::class.java).orders?.firstOrNull()
        order?.let { OrderRepository.saveOrders(listOf(it)) }
        return CompleteResponse(order != null)
    }
}

class CancelOrderCommand(private val orderId: String) : BaseCommand<CancelOrderResponse>() {
    override fun execute() = request(api.cancelOrder(orderId), CancelOrderResponse::class.java)
}
