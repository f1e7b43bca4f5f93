// Stand-in for the shop's server (https://<zone>.shop-prod.example/api/shop/v30/, the app's
// Retrofit `API`): a small HTTP server on 127.0.0.1 holding one chain's data in memory, seeded from
// stubs/server/data.json, answering each endpoint from that state. Endpoints are routes: add yours
// in a file of this package as `fun ShopServer.xRoutes()` and call it from init below.
package server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/** An error answer: {"error": {"code", "message", ...extra}} with the HTTP status. */
class ApiError(val code: String, message: String? = null, val status: Int = 400, val extra: Map<String, Any?> = emptyMap()) :
    Exception(message)

class Call(
    val method: String,
    val path: String,
    val pathParams: Map<String, String>,
    val query: Map<String, String>,
    private val headers: Map<String, String>,
    val body: String,
    /** The body as sent, for multipart uploads. */
    val bytes: ByteArray = body.toByteArray(),
) {
    fun header(name: String): String? = headers[name.lowercase()]

    val uuid: String get() = header("UUID")!!

    fun json(): JsonObject = JsonParser.parseString(body.ifEmpty { "{}" }).asJsonObject

    /** Fields of a form-encoded body. */
    fun form(): Map<String, String> = parseQuery(body)

    /** The District or Pickup header: which branch of the chain the app works with. */
    val branchId: Int? get() = (header("District") ?: header("Pickup"))?.toIntOrNull()
}

private fun parseQuery(text: String?): Map<String, String> = text.orEmpty().split("&").filter { it.isNotEmpty() }
    .associate { part -> part.split("=", limit = 2).let { decode(it[0]) to decode(it.getOrElse(1) { "" }) } }

private fun decode(text: String) = URLDecoder.decode(text, "UTF-8")

class ShopServer(dataFile: File = File("stubs/server/data.json")) {
    private class Route(val method: String, val segments: List<String>, val handler: (Call) -> Any?)

    val gson: Gson = GsonBuilder().serializeNulls().create()
    val state: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
    val chainId: Int get() = state["chainId"].asInt

    /** Registered applications by UUID: the last registration body. */
    val registrations = ConcurrentHashMap<String, JsonObject>()

    /** Push tokens of the devices by UUID, from the Token-Device header. */
    val deviceTokens = ConcurrentHashMap<String, String>()

    private val routes = mutableListOf<Route>()

    /** Placed orders by id, oldest first (JSON of the app's Order, plus "owner": session or UUID). */
    val orders: MutableMap<String, JsonObject> = java.util.Collections.synchronizedMap(LinkedHashMap())

    /** Captchas, codes, sessions and clients of the sign-in (AccountRoutes.kt). */
    val accounts = Accounts()

    /** Support chat messages by client (session or UUID), oldest first. */
    val chats = ConcurrentHashMap<String, MutableList<JsonObject>>()

    /** Uploaded pictures by file name, served at images/<name>. */
    val images = ConcurrentHashMap<String, ByteArray>()

    /** Applications for vacancies: the form fields plus vacancyId and the photo's address. */
    val candidates: MutableList<Map<String, String>> = java.util.Collections.synchronizedList(mutableListOf())

    /** Web pages (not JSON, no app headers) under the API base, e.g. the bank payment page. */
    val pages = mutableMapOf<String, (HttpExchange) -> Unit>()
    private var http: HttpServer? = null
    var baseUrl: String = ""
        private set

    init {
        locationRoutes()
        addressRoutes()
        orderRoutes()
        accountRoutes()
        historyRoutes()
        chatRoutes()
        menuRoutes()
        offerRoutes()
    }

    /** path is relative to the API base, e.g. "orders/{id}". */
    fun route(method: String, path: String, handler: (Call) -> Any?) {
        routes += Route(method, path.split("/"), handler)
    }

    fun start(port: Int = 0): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext(API_PATH) { exchange -> exchange.use { handle(it) } }
        pages.forEach { (path, page) -> server.createContext(API_PATH + path) { exchange -> exchange.use { page(it) } } }
        server.start()
        http = server
        baseUrl = "http://127.0.0.1:${server.address.port}$API_PATH"
        return baseUrl
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            200 to dispatch(exchange)
        } catch (e: ApiError) {
            val error = JsonObject().apply {
                addProperty("code", e.code)
                addProperty("message", e.message)
                e.extra.forEach { (key, value) -> add(key, gson.toJsonTree(value)) }
            }
            e.status to JsonObject().apply { add("error", error) }
        }
        val bytes = gson.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun dispatch(exchange: HttpExchange): Any? {
        val path = exchange.requestURI.path.removePrefix(API_PATH).trim('/')
        val segments = path.split("/")
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        for (route in routes) {
            if (route.method != exchange.requestMethod || route.segments.size != segments.size) continue
            val params = mutableMapOf<String, String>()
            val matches = route.segments.zip(segments).all { (pattern, value) ->
                if (pattern.startsWith("{")) {
                    params[pattern.trim('{', '}')] = decode(value)
                    true
                } else pattern == value
            }
            if (!matches) continue
            val bytes = exchange.requestBody.readBytes()
            val call = Call(exchange.requestMethod, path, params, parseQuery(exchange.requestURI.rawQuery), headers,
                bytes.toString(Charsets.UTF_8), bytes)
            checkClient(call)
            return route.handler(call)
        }
        throw ApiError("not_found", "No endpoint ${exchange.requestMethod} $path", 404)
    }

    /** Every request carries the app's UUID, the chain, and a signature over both. */
    private fun checkClient(call: Call) {
        val uuid = call.header("UUID") ?: throw ApiError("bad_request", "UUID header missing", 403)
        val chain = call.header("Chain")
        if (chain != chainId.toString()) throw ApiError("bad_request", "Unknown chain $chain", 403)
        if (call.header("Signature") != sha256("$uuid:$chain")) throw ApiError("bad_request", "Bad signature", 403)
        call.header("Token-Device")?.let { deviceTokens[uuid] = it }
    }

    fun countries(): List<JsonObject> = state["countries"].asJsonArray.map { it.asJsonObject }

    fun cities(): List<JsonObject> = countries().flatMap { it["cityList"].asJsonArray.map { city -> city.asJsonObject } }

    /** The district or pickup point with this id, in any city. */
    fun branch(id: Int?): JsonObject? = cities().flatMap { city ->
        listOf("districts", "pickupAddresses").flatMap { city[it]?.asJsonArray ?: JsonArray() }
    }.map { it.asJsonObject }.firstOrNull { it["id"].asInt == id }

    companion object {
        const val API_PATH = "/api/shop/v30/"

        fun sha256(data: String): String =
            MessageDigest.getInstance("SHA-256").digest(data.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
