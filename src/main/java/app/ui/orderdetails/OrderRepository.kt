package app.ui.orderdetails

import com.norneno.data.dto.feedback.OrderFeedback
import com.norneno.data.dto.history.Order

/** Orders loaded by the history list, by id, and the order a review is about to be written for. */
object OrderRepository {
    private val orders = LinkedHashMap<String, Order>()

    /** The order the reviews screen offers first. */
    var feedback: OrderFeedback? = null
        private set

    @Synchronized
    fun saveOrders(list: List<Order>?) {
        // Orders without an id are skipped; a repeated id replaces the order but keeps its place.
        list?.forEach { order -> order.id?.let { orders[it] = order } }
    }

    @Synchronized
    fun find(orderId: String?): Order? = orderId?.let { orders[it] }

    @Synchronized
    fun clear() = orders.clear()

    fun saveFeedback(orderFeedback: OrderFeedback) {
        feedback = orderFeedback
    }
}
