package com.norneno.data.pref

import com.google.gson.reflect.TypeToken
import com.norneno.data.dto.chat.Message

/** The support chat as last seen, shown again before the server answers. */
object ChatPref : BasePref("chat") {
    private const val MESSAGES = "messages"

    /**
     * No stored list gives a new empty one that callers can add to.
     */
    fun getListMessages(): ArrayList<Message> =
        obj(MESSAGES, object : TypeToken<ArrayList<Message>>() {}.type) ?: ArrayList()

    /**
     * Replaces the whole stored list.
     */
    fun updateMessages(messages: List<Message>) = putObj(MESSAGES, messages)
}
