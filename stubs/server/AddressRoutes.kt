package server

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The client's saved delivery addresses, kept per session (per app UUID while not signed in). */
fun ShopServer.addressRoutes() {
    val books = ConcurrentHashMap<String, MutableList<JsonObject>>()
    val ids = AtomicInteger(1)
    fun book(call: Call) = books.getOrPut(call.header("Session") ?: call.uuid) { mutableListOf() }

    route("GET", "addresses") { call ->
        val book = book(call)
        synchronized(book) { data(book.toList()) }
    }

    // Creates the address, or replaces the saved one with the same id.
    route("POST", "addresses") { call ->
        val address = call.json()
        if (listOf("street", "house").any { address[it]?.takeUnless { value -> value.isJsonNull }?.asString.isNullOrBlank() }) {
            throw ApiError("bad_request", "Street and house are required")
        }
        val book = book(call)
        synchronized(book) {
            val id = address["id"]?.takeUnless { it.isJsonNull }?.asInt
            if (id == null) {
                address.addProperty("id", ids.getAndIncrement())
            } else if (book.removeAll { it["id"].asInt == id }.not()) {
                throw ApiError("address_not_found", "No address $id", 404)
            }
            book += address
        }
        data(address)
    }

    route("DELETE", "addresses/{id}") { call ->
        val id = call.pathParams["id"]!!.toInt()
        val book = book(call)
        if (!synchronized(book) { book.removeAll { it["id"].asInt == id } }) throw ApiError("address_not_found", "No address $id", 404)
        data(id)
    }
}
