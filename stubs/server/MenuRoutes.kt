package server

import com.google.gson.JsonArray

/** Menu: the special offer of a promo code, looked up in the menu of the app's branch. */
fun ShopServer.menuRoutes() {
    route("GET", "specialOffers/promo") { call ->
        val code = call.query["code"].orEmpty()
        val menus = state["menus"].asJsonObject
        val menu = branch(call.branchId)?.let { menus[it["menu"].asString].asJsonObject }
            ?: throw ApiError("branch_not_found", "No district or pickup point ${call.branchId}")
        val offer = (menu["specialOffers"]?.asJsonArray ?: JsonArray()).map { it.asJsonObject }.firstOrNull {
            it["promoCode"]?.takeUnless { promoCode -> promoCode.isJsonNull }?.asString.equals(code, ignoreCase = true)
        } ?: throw ApiError("promocode_not_found", "No promo code $code")
        data(offer)
    }
}
