/*
 * List entries and a diff callback for the chat screen. Dates and messages are told apart by class
 * first and then by id, and a message row is rebound only when a shown field changes.
 */
package app.chat.adapter

import androidx.recyclerview.widget.DiffUtil
import basket.entry.BasketEntry
import com.norneno.data.dto.chat.Message

class DateItem(val viewType: Int, val date: String) : BasketEntry {
    /**
     * The date serves as both identity and content, so a date row never reports changed contents.
     */
    override fun getDiffId() = date.hashCode()
    override fun getHash() = date.hashCode()
}

abstract class MessageItem(val viewType: Int, val message: Message) : BasketEntry {
    override fun getDiffId() = message.id.hashCode()
    /**
     * Only text, image, status and shown name count; a change to any other message field does not
     * rebind the row.
     */
    override fun getHash() = listOf(message.text, message.image, message.status, message.shownName).hashCode()
}

class ClientMessageItem(viewType: Int, message: Message) : MessageItem(viewType, message)

class OperatorMessageItem(viewType: Int, message: Message) : MessageItem(viewType, message)

class MessageDiffCallback : DiffUtil.ItemCallback<BasketEntry>() {
    /**
     * Comparing the class first stops a date and a message whose ids happen to hash alike from
     * being taken as one item; client and operator items with the same message id also stay
     * distinct.
     */
    override fun areItemsTheSame(oldItem: BasketEntry, newItem: BasketEntry) =
        oldItem.javaClass == newItem.javaClass && oldItem.getDiffId() == newItem.getDiffId()

    override fun areContentsTheSame(oldItem: BasketEntry, newItem: BasketEntry) = oldItem.getHash() == newItem.getHash()
}
