package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate

/**
 * Special offers: the per-client check of offers (what only the server knows: the client's earlier
 * orders, the promo code's use limit, the client's birthday).
 */
fun ShopServer.offerRoutes() {
    route("POST", "specialOffers/check") { call ->
        val menus = state["menus"].asJsonObject
        val menu = branch(call.branchId)?.let { menus[it["menu"].asString].asJsonObject }
            ?: throw ApiError("branch_not_found", "No district or pickup point ${call.branchId}")
        val offers = (menu["specialOffers"]?.asJsonArray ?: JsonArray()).map { it.asJsonObject }
        val owner = call.header("Session") ?: call.uuid
        val ownOrders = synchronized(orders) { orders.values.filter { it["owner"].asString == owner } }
        val ids = call.json()["ids"]?.asJsonArray?.map { it.asInt }.orEmpty()
        data(ids.map { id ->
            val offer = offers.firstOrNull { it["id"].asInt == id }
            JsonObject().apply {
                addProperty("id", id)
                addProperty("error", offer?.let { checkOffer(it, ownOrders, call) } ?: "NONE")
            }
        })
    }
}

private fun ShopServer.checkOffer(offer: JsonObject, ownOrders: List<JsonObject>, call: Call): String {
    val code = offer.str("promoCode")
    val usedBy = { list: Collection<JsonObject> ->
        list.count { order -> order["promoCodes"]?.asJsonArray?.any { it.asString.equals(code, true) } == true }
    }
    if (code != null) {
        val limit = offer["useLimit"]?.takeUnless { it.isJsonNull }?.asInt
        if (limit != null && usedBy(synchronized(orders) { orders.values.toList() }) >= limit) return "PROMO_COUNT"
        if (offer.bool("reuse") != true && usedBy(ownOrders) > 0) return "PROMO_REUSE"
    }
    if (offer.bool("firstPurchaseEnabled") == true && ownOrders.isNotEmpty()) return "FIRST_PURCHASE"
    if (offer.bool("useOnlyBirthday") == true) {
        val client = call.header("Session")?.let { accounts.sessions[it] }?.let { accounts.clients[it] }
        val birthday = client?.str("dateOfBirth")?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
        val today = LocalDate.now()
        if (birthday == null || birthday.dayOfMonth != today.dayOfMonth || birthday.month != today.month) return "BIRTHDAY"
    }
    return "NONE"
}

private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

private fun JsonObject.bool(key: String): Boolean? = get(key)?.takeUnless { it.isJsonNull }?.asBoolean
