package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicInteger

/**
 * Orders: paid on receipt, or online through this server's bank page (payments/), which a test can
 * also settle with markPaid; Google Pay tokens are refused (Google Pay is not available here).
 * Also the chain's translations of the app's texts.
 */
fun ShopServer.orderRoutes() {
    val ids = AtomicInteger(1)

    route("POST", "orders") { call ->
        val order = placeOrder(call, ids.getAndIncrement().toString())
        if (order["payment"].asJsonObject["type"].asString != "offline") throw ApiError("bad_request", "Online payments go to orders/web/new")
        orderAnswer(order, completed = false)
    }

    route("POST", "orders/web/{action}") { call ->
        when (call.pathParams["action"]) {
            "new" -> {
                val order = placeOrder(call, ids.getAndIncrement().toString())
                if (order["payment"].asJsonObject["type"].asString == "offline") throw ApiError("bad_request", "Orders paid on receipt go to orders")
                orderAnswer(order, completed = false)
            }
            "processing" -> {
                val order = ownOrder(call, call.json().string("order_id"))
                orderAnswer(order, completed = false).apply { addProperty("isError", true) }
            }
            else -> throw ApiError("bad_request", "Unknown action ${call.pathParams["action"]}")
        }
    }

    route("GET", "orders/{id}/transaction") { call ->
        val order = ownOrder(call, call.pathParams["id"])
        if (!isPaid(order)) throw ApiError("transaction_not_found", "The order ${order["id"].asString} is not paid")
        orderAnswer(order, completed = true)
    }

    pages["payments"] = { exchange -> paymentPage(exchange) }

    // The app's texts the chain has changed, by resource name.
    route("GET", "translates") { data(state["translates"]) }
}

/** Marks the order paid, as the bank does when the client pays on its page. */
fun ShopServer.markPaid(orderId: String) {
    val order = orders[orderId] ?: throw ApiError("order_not_found", "No order $orderId", 404)
    synchronized(order) { order["payment"].asJsonObject.addProperty("status", "paid") }
}

fun ShopServer.isPaid(order: JsonObject): Boolean = synchronized(order) { order["payment"].asJsonObject.string("status") == "paid" }

private fun JsonObject.string(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

private fun ShopServer.ownOrder(call: Call, id: String?): JsonObject {
    val order = orders[id] ?: throw ApiError("order_not_found", "No order $id", 404)
    if (order["owner"].asString != (call.header("Session") ?: call.uuid)) throw ApiError("order_not_found", "No order $id", 404)
    return order
}

private fun ShopServer.orderAnswer(order: JsonObject, completed: Boolean) = JsonObject().apply {
    addProperty("isError", false)
    addProperty("isCompleted", completed)
    addProperty("orderId", order["id"].asString)
    add("sumToPay", order["total"])
    add("messageSettings", state["messageSettings"])
}

/** Checks the order form and stores the order as the history lists it. */
private fun ShopServer.placeOrder(call: Call, id: String): JsonObject {
    val body = call.json()
    val items = body["items"]?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
    if (items.size() == 0) throw ApiError("bad_request", "The order has no items")
    listOf("name", "phone").forEach { if (body.string(it).isNullOrBlank()) throw ApiError("bad_request", "No $it") }
    val payment = body["payment"]?.takeIf { it.isJsonObject }?.asJsonObject?.deepCopy() ?: throw ApiError("bad_request", "No payment")
    if (payment.string("type") != "offline") payment.addProperty("status", "waiting_for_payment")
    val order = JsonObject()
    order.addProperty("id", id)
    order.addProperty("number", id)
    order.addProperty("owner", call.header("Session") ?: call.uuid)
    order.addProperty("date", System.currentTimeMillis() / 1000)
    body["datePreOrder"]?.takeUnless { it.isJsonNull }?.let { order.addProperty("datePreOrder", it.asLong / 1000) }
    order.addProperty("status", "new")
    order.add("total", body["total"])
    order.add("payment", payment)
    order.add("cartOrder", items)
    listOf("name", "phone", "phoneFormatId", "recipientPhone", "recipientPhoneFormatId", "comment", "deliveryMethod", "promoCodes")
        .forEach { key -> body[key]?.let { order.add(key, it) } }
    when (body.string("deliveryMethod")) {
        "pickup" -> order.add("pickupAddress", branchOf(body["pickupId"], "pickupAddresses"))
        "delivery" -> {
            branchOf(body["districtId"], "districts")
            val address = body["address"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            if (address.string("street").isNullOrBlank() || address.string("house").isNullOrBlank()) {
                throw ApiError("bad_request", "Street and house are required")
            }
            val parts = listOf("street", "house", "building", "entrance", "floor", "apartment")
            parts.forEach { key -> address[key]?.let { order.add(key, it) } }
            order.addProperty("addressString", parts.mapNotNull { address.string(it)?.takeIf { value -> value.isNotBlank() } }.joinToString(", "))
        }
        else -> throw ApiError("bad_request", "Unknown delivery method")
    }
    orders[id] = order
    return order
}

private fun ShopServer.branchOf(id: JsonElement?, kind: String): JsonObject {
    val branchId = id?.takeUnless { it.isJsonNull }?.asInt
    return cities().flatMap { it[kind]?.asJsonArray ?: JsonArray() }.map { it.asJsonObject }
        .firstOrNull { it["id"].asInt == branchId } ?: throw ApiError("branch_not_found", "No $kind $branchId")
}

/** The bank page: payments/?order_id= shows Pay and Cancel; pay and cancel return to the order's urlBack. */
private fun ShopServer.paymentPage(exchange: HttpExchange) {
    val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
    val orderId = query["order_id"].orEmpty()
    val order = orders[orderId]
    val urlBack = order?.get("payment")?.asJsonObject?.get("urlBack")?.takeIf { it.isJsonObject }?.asJsonObject
    val action = exchange.requestURI.path.removePrefix(ShopServer.API_PATH + "payments").trim('/')
    val html = when {
        action == "success" -> "<p>The order is paid.</p>"
        action == "fail" -> "<p>The order is not paid.</p>"
        order == null || urlBack == null -> "<p>No order $orderId to pay.</p>"
        action == "pay" || action == "cancel" -> {
            if (action == "pay") markPaid(orderId)
            val back = urlBack.string(if (action == "pay") "success" else "fail").orEmpty()
            exchange.responseHeaders.add("Location", "$back?order_id=$orderId")
            exchange.sendResponseHeaders(302, -1)
            return
        }
        else -> "<h3>Order $orderId: ${order["total"]}</h3>" +
            "<a href=\"pay?order_id=$orderId\">Pay</a> <a href=\"cancel?order_id=$orderId\">Cancel</a>"
    }
    val bytes = "<html><body>$html</body></html>".toByteArray()
    exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
    exchange.sendResponseHeaders(200, bytes.size.toLong())
    exchange.responseBody.write(bytes)
}
