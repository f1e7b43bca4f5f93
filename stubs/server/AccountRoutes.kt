package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

/** Sign-in state of the stand-in: captchas per app UUID, issued codes, confirmations, sessions and clients by phone. */
class Accounts {
    val captchas = ConcurrentHashMap<String, String>()
    val codes = ConcurrentHashMap<String, String>()
    val codeIssuedAt = ConcurrentHashMap<String, Long>()
    val wrongCodes = ConcurrentHashMap<String, Int>()
    /** Telegram and call-to-number requests: request id to the phone that confirmed it (empty while waiting). */
    val requests = ConcurrentHashMap<String, String>()
    val sessions = ConcurrentHashMap<String, String>()
    val clients = ConcurrentHashMap<String, JsonObject>()
    /** E-mails the personal data was sent to. */
    val sentData: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** What a Telegram bot or the shop's phone line does once the client confirms. */
    fun confirm(requestId: String, phone: String) {
        requests.computeIfPresent(requestId) { _, _ -> phone }
    }
}

private val random = SecureRandom()

private fun digits(count: Int) = (1..count).joinToString("") { random.nextInt(10).toString() }

private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }

fun ShopServer.accountRoutes() {
    state["clients"]?.asJsonArray?.forEach { accounts.clients[it.asJsonObject["phone"].asString] = it.asJsonObject.deepCopy() }
    pages["captcha"] = { exchange ->
        val section = exchange.requestURI.rawQuery.orEmpty().split("&").firstOrNull { it.startsWith("section=") }?.substringAfter("=")
        // The text stays the same until it is checked, however often the picture is loaded.
        val text = section?.let { accounts.captchas.computeIfAbsent(it) { digits(5) } } ?: digits(5)
        val bytes = captchaPng(text)
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
    // The Telegram bot's confirmation link (a test adds the confirming phone as `phone`).
    pages["auth/confirm"] = { exchange ->
        val query = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        accounts.confirm(query["requestId"].orEmpty(), query["phone"].orEmpty())
        exchange.sendResponseHeaders(204, -1)
    }

    route("POST", "client/auth") { call ->
        call.header("Session")?.let { if (!accounts.sessions.containsKey(it)) throw ApiError("session", "Session expired", 401) }
        val auth = call.json()
        val requestId = auth.str("requestId")
        if (requestId != null) return@route confirmRequest(auth, requestId)
        val phone = auth.str("phone")?.filter { it.isDigit() || it == '+' }
        val code = auth.str("code")
        if (code == null) checkCaptcha(call.uuid, auth.str("captcha"))
        if (call.query["telegram"] == "true") return@route waitRequest(auth, isTelegram = true)
        if (phone == null) throw fieldError("phone", "Enter the phone number")
        val format = state["phoneFormats"].asJsonArray.map { it.asJsonObject }.firstOrNull { it.str("id") == auth.str("phoneFormatId") }
        if (format?.str("regular")?.let { Regex(it).matches(phone) } == false) throw fieldError("phone", "The number does not match ${format.str("name")}")
        if (code == null) {
            val method = auth.getAsJsonObject("methods")?.str("current") ?: "SMS_CODE"
            return@route if (method == "CALL_TO_NUMBER") waitRequest(auth, isTelegram = false) else issueCode(phone, method)
        }
        checkCode(phone, code)
        signIn(phone, auth)
    }

    route("GET", "client") { call -> data(clientView(client(call))) }

    route("POST", "client") { call ->
        val client = client(call)
        val body = call.json()
        val birthday = body.str("dateOfBirth")
        if (client.str("dateOfBirth") != null && birthday != client.str("dateOfBirth")) throw ApiError("update_birthday", "The birthday can't be changed")
        synchronized(client) {
            body.str("name")?.let { client.addProperty("name", it) }
            client.addProperty("dateOfBirth", birthday)
            client.addProperty("gender", body.str("gender"))
        }
        data(clientView(client))
    }

    route("POST", "client/signout") { call ->
        client(call)
        accounts.sessions.remove(call.header("Session"))
        data(null)
    }

    route("POST", "client/data/download") { call ->
        client(call)
        val email = call.query["email"].orEmpty()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw ApiError("bad_request", "Wrong e-mail")
        accounts.sentData += email
        mapOf("isSuccess" to true)
    }

    route("POST", "client/data/delete") { call ->
        val phone = client(call)["phone"].asString
        accounts.clients.remove(phone)
        accounts.sessions.values.removeAll { it == phone }
        mapOf("isSuccess" to true)
    }

    // The bonus history, newest first, a page of `limit` entries after the entry `last_id`.
    route("GET", "client/bonuses") { call ->
        val client = client(call)
        val all = client["bonuses"]?.asJsonArray?.map { it.asJsonObject }.orEmpty()
        val from = call.query["last_id"]?.let { id -> all.indexOfFirst { it.str("id") == id } + 1 } ?: 0
        val limit = call.query["limit"]?.toIntOrNull() ?: all.size
        mapOf("balance" to all.sumOf { it["amount"].asInt }, "bonuses" to all.drop(from).take(limit))
    }

    route("GET", "about") { mapOf("about" to state["about"]) }

    route("GET", "documents") { mapOf("documents" to state["documents"]) }
}

private fun fieldError(field: String, message: String) =
    ApiError("client_fields", message, extra = mapOf("fieldError" to mapOf(field to message)))

/** The captcha issued for this app is good for one try. */
private fun ShopServer.checkCaptcha(uuid: String, text: String?) {
    if (text == null) throw ApiError("init_captcha", "Enter the text from the picture")
    if (accounts.captchas.remove(uuid) != text) throw ApiError("wrong_captcha", "Wrong text from the picture")
}

private fun ShopServer.issueCode(phone: String, method: String): Any {
    val last = accounts.codeIssuedAt[phone]
    val wait = last?.let { CODE_INTERVAL_MS - (System.currentTimeMillis() - it) } ?: 0
    if (wait > 0) throw ApiError("limit_interval", "A new code can be requested in ${wait / 1000 + 1} s")
    accounts.codes[phone] = digits(4)
    accounts.codeIssuedAt[phone] = System.currentTimeMillis()
    accounts.wrongCodes.remove(phone)
    return authAnswer(
        if (method == "CALL_CODE") "isCallCode" else "isSmsCode", methods(if (method == "CALL_CODE") method else "SMS_CODE"),
    )
}

/** Three wrong codes spend the code: the client starts over with a new captcha. */
private fun ShopServer.checkCode(phone: String, code: String) {
    val issued = accounts.codes[phone] ?: throw ApiError("init_captcha", "Request a new code")
    if (issued == code) return
    if (accounts.wrongCodes.merge(phone, 1, Int::plus)!! >= 3) {
        accounts.codes.remove(phone)
        throw ApiError("init_captcha", "Request a new code")
    }
    throw ApiError("wrong_code", "Wrong code")
}

private fun ShopServer.waitRequest(auth: JsonObject, isTelegram: Boolean): Any {
    val requestId = UUID.randomUUID().toString()
    accounts.requests[requestId] = ""
    return requestAnswer(requestId, isTelegram)
}

private fun ShopServer.requestAnswer(requestId: String, isTelegram: Boolean) = if (isTelegram) {
    authAnswer("isTelegram", methods("TELEGRAM"), "requestId" to requestId, "link" to "${baseUrl}auth/confirm?requestId=$requestId")
} else {
    authAnswer("isCallToNumber", methods("CALL_TO_NUMBER"), "requestId" to requestId, "callPhone" to state["callPhone"].asString)
}

private fun ShopServer.confirmRequest(auth: JsonObject, requestId: String): Any {
    val phone = accounts.requests[requestId] ?: throw ApiError("wrong_code", "Unknown request")
    if (phone.isEmpty()) return requestAnswer(requestId, auth.getAsJsonObject("methods")?.str("current") == "TELEGRAM")
    accounts.requests.remove(requestId)
    return signIn(phone, auth)
}

/** A new client signs up with a name; a referral code is the card code of another client and only works for new clients. */
private fun ShopServer.signIn(phone: String, auth: JsonObject): Any {
    val referral = auth.str("referralCode")
    var client = accounts.clients[phone]
    if (referral != null) {
        if (accounts.clients.values.none { it.str("cardCode") == referral && it.str("phone") != phone }) throw ApiError("referral_not_found", "Referral code not found")
        if (client != null) throw ApiError("referral_have_orders", "Only for new clients")
    }
    if (client == null) {
        val name = auth.str("name") ?: throw fieldError("name", "Enter your name")
        client = JsonObject().apply {
            addProperty("phone", phone)
            addProperty("formatId", auth.str("phoneFormatId"))
            addProperty("name", name)
            addProperty("dateOfBirth", auth.str("birthday"))
            addProperty("cardCode", digits(12))
            add("bonuses", JsonArray())
        }
        accounts.clients[phone] = client
    }
    accounts.codes.remove(phone)
    val session = UUID.randomUUID().toString()
    accounts.sessions[session] = phone
    return authAnswer("isSuccess", null, "sessionId" to session)
}

private fun authAnswer(flag: String, methods: Any?, vararg values: Pair<String, String>) =
    mapOf("auth" to mapOf(flag to true, "methods" to methods) + values)

private fun methods(current: String) = mapOf("current" to current, "available" to listOf("SMS_CODE", "CALL_CODE", "TELEGRAM", "CALL_TO_NUMBER"))

private fun ShopServer.client(call: Call): JsonObject =
    call.header("Session")?.let { accounts.sessions[it] }?.let { accounts.clients[it] }
        ?: throw ApiError("session_not_found", "Sign in again", 401)

private fun clientView(client: JsonObject) = JsonObject().apply {
    listOf("name", "dateOfBirth", "gender", "email", "cardCode").forEach { add(it, client[it]) }
    add("phone", JsonObject().apply {
        add("formatId", client["formatId"])
        add("number", client["phone"])
    })
}

private const val CODE_INTERVAL_MS = 30_000L

/** Five digits drawn with a 3x5 pixel font, scaled up. */
private fun captchaPng(text: String): ByteArray {
    val scale = 8
    val image = BufferedImage((text.length * 4 + 1) * scale, 7 * scale, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until image.width) for (y in 0 until image.height) image.setRGB(x, y, 0xFFFFFF)
    text.forEachIndexed { index, digit ->
        FONT[digit - '0'].forEachIndexed { bit, on ->
            if (on == '1') for (dx in 0 until scale) for (dy in 0 until scale) {
                image.setRGB(((index * 4 + 1) + bit % 3) * scale + dx, (1 + bit / 3) * scale + dy, 0x202020)
            }
        }
    }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

private val FONT = listOf(
    "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
    "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111",
)
