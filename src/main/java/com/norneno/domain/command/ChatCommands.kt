package com.norneno.domain.command

import app.core.ListCache
import com.norneno.data.dto.chat.MessageStatusBody
import com.norneno.data.ws.response.GetChatResponse
import com.norneno.data.ws.response.MessageStatusesResponse
import com.norneno.data.ws.response.NotificationResponse
import com.norneno.data.ws.response.SuccessResponse
import java.io.File
import query.GeoQuery

/** Chat messages; the filter may bound them by before_message_id or after_message_id. */
class GetChatCommand(private val filter: GeoQuery) : BaseCommand<GetChatResponse>() {
    /**
     * Not cached; every call asks the server.
     */
    override fun execute() = request(api.getChat(filter), GetChatResponse::class.java)
}

class SendMessageCommand(private val message: GeoQuery) : BaseCommand<SuccessResponse>() {
    override fun execute() = request(api.sendMessage(message), SuccessResponse::class.java)
}

class SendImageMessageCommand(private val image: File) : BaseCommand<SuccessResponse>() {
    override fun execute() = request(api.sendImageMessage(imagePart("image", image)), SuccessResponse::class.java)
}

class MessageStatusesCommand(private val body: MessageStatusBody) : BaseCommand<MessageStatusesResponse>() {
    override fun execute() = request(api.messageStatuses(body), MessageStatusesResponse::class.java)
}

/** A page of notifications: the first with a null [parentId], else the page after that one; pages stay in ListCache. */
class GetNotificationsCommand(private val parentId: String?, private val offset: Int) : BaseCommand<NotificationResponse>() {
    /**
     * The key holds both values, e.g. "notifications_null_20" for the first list at offset 20;
     * clearCache does not touch ListCache.
     */
    override fun execute() = ListCache.get("notifications_${parentId}_$offset") {
        request(api.getNotifications(parentId, offset), NotificationResponse::class.java)
    }
}
