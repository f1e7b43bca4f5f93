package server

import com.google.gson.JsonObject
import java.util.concurrent.atomic.AtomicInteger

/**
 * The client's order history (the orders placed here, newest first) and cancelling a new order;
 * reviews (seeded ones plus the client's, with pictures) and complaints about them; notifications.
 */
fun ShopServer.historyRoutes() {
    val reviewIds = AtomicInteger(1000)
    val reviews = state["feedbacks"]?.asJsonArray?.map { it.asJsonObject }.orEmpty().toMutableList()
    val complaints = mutableSetOf<Pair<String, String>>()

    fun own(call: Call) = orders.values.toList().filter { it["owner"].asString == owner(call) }.reversed()

    route("GET", "orders") { call ->
        mapOf("orders" to pageAfter(own(call), call.query["after_id"]) { it["id"].asString })
    }

    route("GET", "orders/{id}") { call ->
        mapOf("orders" to listOf(own(call).firstOrNull { it["id"].asString == call.pathParams["id"] }
            ?: throw ApiError("order_not_found", "No order ${call.pathParams["id"]}", 404)))
    }

    // Only an order nobody has started on yet can be cancelled.
    route("POST", "orders/{id}/cancel") { call ->
        val order = own(call).firstOrNull { it["id"].asString == call.pathParams["id"] }
            ?: throw ApiError("order_not_found", "No order ${call.pathParams["id"]}", 404)
        val cancelled = synchronized(order) {
            (order["status"].asString == "new").also { if (it) order.addProperty("status", "canceled") }
        }
        mapOf("isSuccess" to cancelled)
    }

    // type "all": published reviews; "my": the client's own, published or still waiting for a moderator.
    route("GET", "feedbacks") { call ->
        val list = synchronized(reviews) {
            reviews.filter {
                if (call.query["type"] == "my") it["owner"]?.asString == owner(call) else it["published"]?.asBoolean != false
            }.sortedByDescending { it["date"].asLong }
        }
        val limit = call.query["limit"]?.toIntOrNull() ?: PAGE
        mapOf("feedBacks" to pageAfter(list, call.query["after_id"], limit) { it["id"].asString }
            .map { review -> review.deepCopy().apply { remove("owner"); remove("published") } })
    }

    // Orders the client may review: the finished ones and those not cancelled.
    route("GET", "feedbacks/orders") { call ->
        mapOf("orders" to own(call).filter { it["status"].asString != "canceled" }.map {
            mapOf("orderId" to it["id"].asString, "orderNumber" to it["number"].asString, "date" to it["date"].asLong)
        })
    }

    fun addReview(call: Call, fields: Map<String, String>, image: String?): Map<String, Any> {
        val message = fields["message"].orEmpty()
        if (message.isBlank()) throw ApiError("bad_request", "The review has no text")
        val type = fields["type"]
        if (type !in listOf("praise", "complaint", "proposal")) throw ApiError("bad_request", "Unknown review type $type")
        val order = own(call).firstOrNull { it["id"].asString == fields["order_id"] }
            ?: throw ApiError("order_not_found", "No order ${fields["order_id"]}", 404)
        val review = JsonObject().apply {
            addProperty("id", reviewIds.getAndIncrement().toString())
            addProperty("owner", owner(call))
            addProperty("name", order["name"]?.asString)
            addProperty("message", message)
            addProperty("type", type!!.uppercase())
            addProperty("date", System.currentTimeMillis() / 1000)
            addProperty("orderNumber", order["number"].asString)
            addProperty("image", image)
            addProperty("published", false)
        }
        synchronized(reviews) { reviews += review }
        return mapOf("isSuccess" to true)
    }

    route("POST", "feedbacks") { call -> addReview(call, call.form(), null) }

    route("POST", "feedbacks/image") { call ->
        val parts = multipart(call)
        val image = parts["image"]?.takeIf { it.fileName != null } ?: throw ApiError("bad_request", "No picture")
        addReview(call, parts.mapValues { it.value.text }, saveImage(image.content))
    }

    // One complaint per review and client; a second one is refused as too frequent.
    route("POST", "feedbacks/{id}/complaint") { call ->
        val id = call.pathParams["id"]!!
        if (synchronized(reviews) { reviews.none { it["id"].asString == id } }) throw ApiError("not_found", "No review $id", 404)
        if (call.form()["message"].isNullOrBlank()) throw ApiError("bad_request", "The complaint has no text")
        if (!synchronized(complaints) { complaints.add(owner(call) to id) }) {
            throw ApiError("limit_interval", "You have already complained about this review")
        }
        mapOf("isSuccess" to true)
    }

    route("GET", "notifications") { call ->
        val list = state["notifications"]?.asJsonArray?.map { it.asJsonObject }.orEmpty().sortedByDescending { it["date"].asLong }
        mapOf("notifications" to pageAfter(list, call.query["parent_id"]) { it["id"].asString })
    }
}

/** The session, or the installation when nobody is signed in. */
fun owner(call: Call) = call.header("Session") ?: call.uuid

const val PAGE = 20

/** [limit] items following the one with id [afterId]; from the start without it. */
fun <T> pageAfter(list: List<T>, afterId: String?, limit: Int = PAGE, id: (T) -> String): List<T> {
    val from = afterId?.let { after -> list.indexOfFirst { id(it) == after }.takeIf { it >= 0 } ?: return emptyList() } ?: -1
    return list.drop(from + 1).take(limit)
}
