package server

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** Start path: locations of the chain, application registration, geocoder protocol, branch menu. */
fun ShopServer.locationRoutes() {
    route("GET", "locations") {
        data(JsonObject().apply {
            add("countries", state["countries"])
            add("phoneFormats", state["phoneFormats"])
        })
    }

    route("POST", "application/register") { call ->
        val body = call.json()
        val cityId = body["cityId"]?.takeUnless { it.isJsonNull }?.asInt
        if (cityId != null && cities().none { it["id"].asInt == cityId }) throw ApiError("city_not_found", "No city $cityId")
        registrations[call.uuid] = body
        data(state["settings"])
    }

    route("GET", "geo/protocol") {
        // The geocoder URLs in the data file are relative to this server.
        JsonObject().apply { add("protocols", JsonParser.parseString(state["geoProtocol"].toString().replace("{server}", baseUrl))) }
    }

    // The geocoder: addresses of the data file found by text, or the one nearest to a point.
    route("GET", "geo/search") { call ->
        val words = call.query["q"].orEmpty().lowercase().split(" ", ",").filter { it.isNotBlank() }
        results(geocoder().filter { address -> words.isNotEmpty() && words.all { address["display"].asString.lowercase().contains(it) } })
    }

    route("GET", "geo/reverse") { call ->
        val lat = call.query["lat"]!!.toDouble()
        val lon = call.query["lon"]!!.toDouble()
        results(listOfNotNull(geocoder().minByOrNull { address ->
            Math.hypot(address["lat"].asDouble - lat, address["lon"].asDouble - lon)
        }))
    }

    route("GET", "branch/data") { call ->
        val branch = branch(call.branchId) ?: throw ApiError("branch_not_found", "No district or pickup point ${call.branchId}")
        val menu = state["menus"].asJsonObject[branch["menu"].asString].asJsonObject.deepCopy()
        // Addresses in the settings (payment return pages) are relative to this server.
        menu.add("regionalSettings", JsonParser.parseString(state["regionalSettings"].toString().replace("{server}", baseUrl)))
        menu
    }
}

fun data(value: Any?) = mapOf("data" to value)

private fun ShopServer.geocoder() = state["geocoder"].asJsonArray.map { it.asJsonObject }

private fun results(list: List<JsonObject>) = mapOf("results" to list)
