package server

import com.google.gson.JsonObject
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** Support chat per client (a test answers as the operator with addOperatorReply), vacancies and applications for them, uploaded pictures. */
fun ShopServer.chatRoutes() {
    route("POST", "chat/messages") { call ->
        val filter = call.json()
        val list = chatOf(owner(call)).let { synchronized(it) { it.toList() } }
        val before = filter["before_message_id"]?.asLong
        val after = filter["after_message_id"]?.asLong
        mapOf("data" to when {
            after != null -> list.filter { it["id"].asLong > after }
            before != null -> list.filter { it["id"].asLong < before }.takeLast(PAGE)
            else -> list.takeLast(PAGE)
        })
    }

    route("POST", "chat/send") { call ->
        val text = call.json()["message"]?.asString
        if (text.isNullOrBlank()) throw ApiError("bad_request", "The message is empty")
        addChatMessage(owner(call), "CLIENT", text, null)
        mapOf("isSuccess" to true)
    }

    route("POST", "chat/image") { call ->
        val image = multipart(call)["image"]?.takeIf { it.fileName != null } ?: throw ApiError("bad_request", "No picture")
        addChatMessage(owner(call), "CLIENT", null, saveImage(image.content))
        mapOf("isSuccess" to true)
    }

    // A client's message counts as read once the operator has written after it.
    route("POST", "chat/statuses") { call ->
        val ids = call.json()["messagesIds"]?.asJsonArray?.map { it.asLong }.orEmpty()
        val chat = chatOf(owner(call)).let { synchronized(it) { it.toList() } }
        mapOf("statuses" to ids.associate { id -> id.toString() to (chat.firstOrNull { it["id"].asLong == id }?.get("status")?.asString == "READED") })
    }

    route("GET", "vacancies") { mapOf("vacancies" to vacancies()) }

    route("GET", "vacancies/{id}") { call ->
        mapOf("vacancy" to (vacancies().firstOrNull { it["id"].asString == call.pathParams["id"] }
            ?: throw ApiError("not_found", "No vacancy ${call.pathParams["id"]}", 404)))
    }

    route("POST", "vacancies/{id}/candidates") { call ->
        val id = call.pathParams["id"]!!
        if (vacancies().none { it["id"].asString == id }) throw ApiError("not_found", "No vacancy $id", 404)
        val parts = multipart(call)
        val photo = parts["photo"]?.takeIf { it.fileName != null } ?: throw ApiError("bad_request", "No photo")
        val missing = listOf("name", "phone", "birthday", "gender", "education").filter { parts[it]?.text.isNullOrBlank() }
        if (missing.isNotEmpty()) throw ApiError("bad_request", "Missing ${missing.joinToString()}")
        candidates += (parts.filterValues { it.fileName == null }.mapValues { it.value.text } + mapOf("vacancyId" to id, "photo" to saveImage(photo.content)))
        mapOf("isError" to false)
    }

    pages["images"] = { exchange ->
        val bytes = images[exchange.requestURI.path.substringAfterLast('/')]
        if (bytes == null) exchange.sendResponseHeaders(404, -1) else {
            exchange.responseHeaders.add("Content-Type", "image/jpeg")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }
}

private val messageIds = AtomicLong(1)
private val imageIds = AtomicInteger(1)

private fun ShopServer.chatOf(owner: String) = chats.getOrPut(owner) { mutableListOf() }

private fun ShopServer.vacancies() = state["vacancies"]?.asJsonArray?.map { it.asJsonObject }.orEmpty()

/** Keeps an uploaded picture and gives the address it is served at. */
fun ShopServer.saveImage(bytes: ByteArray): String {
    val id = "${imageIds.getAndIncrement()}.jpg"
    images[id] = bytes
    return "${baseUrl}images/$id"
}

fun ShopServer.addChatMessage(owner: String, from: String, text: String?, image: String?) {
    val chat = chatOf(owner)
    synchronized(chat) {
        // The operator answering means the client's messages before it were read.
        if (from == "OPERATOR") chat.filter { it["from"].asString == "CLIENT" }.forEach { it.addProperty("status", "READED") }
        chat += JsonObject().apply {
            addProperty("id", messageIds.getAndIncrement())
            addProperty("from", from)
            addProperty("text", text)
            addProperty("image", image)
            addProperty("date", System.currentTimeMillis() / 1000)
            addProperty("status", "SENT")
        }
    }
}

/** What a test calls to answer a client (session, or UUID when signed out) as the operator. */
fun ShopServer.addOperatorReply(owner: String, text: String) = addChatMessage(owner, "OPERATOR", text, null)

class Part(val fileName: String?, val content: ByteArray) {
    val text: String get() = content.toString(Charsets.UTF_8)
}

/** The parts of a multipart/form-data body by field name. */
fun multipart(call: Call): Map<String, Part> {
    val boundary = call.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
    if (boundary.isNullOrEmpty()) throw ApiError("bad_request", "Not a multipart body")
    // ISO-8859-1 maps every byte to one char, so positions in the text are positions in the bytes.
    val body = String(call.bytes, Charsets.ISO_8859_1)
    return body.split("--$boundary").drop(1).filter { !it.startsWith("--") }.associate { raw ->
        val head = raw.substringBefore("\r\n\r\n")
        val content = raw.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty()
        val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
        name to Part(fileName, content.toByteArray(Charsets.ISO_8859_1))
    }
}
