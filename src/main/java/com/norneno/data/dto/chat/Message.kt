package com.norneno.data.dto.chat

import java.util.Date

enum class ChatUser { CLIENT, OPERATOR }

enum class MessageStatus { SENT, READED }

class MessageStatusBody(val messagesIds: List<Long>)

class Message(
    val id: Long = 0,
    val from: ChatUser? = null,
    val text: String? = null,
    val image: String? = null,
    val date: Date = Date(),
    var status: MessageStatus? = null,
) {
    /** Whether the sender's name is shown above this message (set by the chat list). */
    @Transient
    var shownName: Boolean = false

    fun setReadedStatus() {
        status = MessageStatus.READED
    }

    /**
     * Copies shownName too, which the constructor does not take.
     */
    fun clone(): Message = Message(id, from, text, image, date, status).also { it.shownName = shownName }
}
