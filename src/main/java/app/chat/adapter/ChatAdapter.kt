/*
 * Turns a chronological list of chat messages into RecyclerView rows. It inserts a date row
 * whenever the short formatted date changes and splits messages into client and operator rows.
 * submitMessages builds the rows and hands them to an AsyncListDiffer. Item count, view type and
 * binding all read the differ's current list, so they see new rows only once the differ publishes
 * them.
 */
package app.chat.adapter

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import app.bottomdialog.bindView
import basket.entry.BasketEntry
import com.norneno.data.dto.chat.ChatUser
import com.norneno.data.dto.chat.Message
import com.norneno.domain.managers.DateMapper
import com.norneno.presentation.feature.chat.view.DateChatView
import com.norneno.presentation.feature.chat.view.MessageView
import ru.NorneNo.EssentukiShawerma.R

class ChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val diffCallback = MessageDiffCallback()
    /**
     * Diffs each submitted row list against the previous one off the main thread and sends the
     * resulting insert, remove and change notifications to this adapter.
     */
    private val differ = AsyncListDiffer(this, diffCallback)
    private var recyclerView: RecyclerView? = null

    /**
     * Rows come out in input order, so messages are expected oldest first. Example: A (client, day
     * 1), B (client, day 1) and C (operator, day 2) give Date(day 1), Client(A), Client(B),
     * Date(day 2), Operator(C), with shownName true for A and C and false for B. An empty input
     * submits an empty list, which clears the chat.
     */
    fun submitMessages(messages: List<Message>) {
        val items = ArrayList<BasketEntry>()
        var previousDate = ""
        var previousMessage: Message? = null

        for (message in messages) {
            // Writes into the caller's Message objects: the name is flagged for display only when
            // the sender differs from the previous message's. For the first message the left side
            // is null, so the flag is true unless from is itself null.
            message.shownName = previousMessage?.from != message.from

            val dateStr = DateMapper.getFormattedDateShort(message.date)
            // Compares formatted strings, not raw dates, so two messages share one date row
            // exactly when the short format renders them the same; the row is added before the
            // message so it sits above it.
            if (dateStr != previousDate) {
                items.add(DateItem(VIEW_TYPE_DATE, dateStr))
                previousDate = dateStr
            }

            // Any sender other than CLIENT, including null, is shown as an operator message.
            if (message.from == ChatUser.CLIENT) {
                items.add(ClientMessageItem(VIEW_TYPE_CLIENT_MESSAGE, message))
            } else {
                items.add(OperatorMessageItem(VIEW_TYPE_OPERATOR_MESSAGE, message))
            }

            previousMessage = message
        }

        differ.submitList(items)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = currentList()[position]
        if (item is ClientMessageItem) {
            (holder as? ClientMessageHolder)?.bind(item.message)
        } else if (item is OperatorMessageItem) {
            (holder as? OperatorMessageHolder)?.bind(item.message)
        } else if (item is DateItem) {
            (holder as? DateHolder)?.bind(item.date)
        } else if (holder is EmptyHolder) {
            // No need to bind empty holder
        }
    }

    /**
     * Every value not matched below, including the 0 that getItemViewType returns for unknown
     * rows, gets an EmptyHolder with its own layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_CLIENT_MESSAGE -> ClientMessageHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_chat_message_client, parent, false)
            )
            VIEW_TYPE_OPERATOR_MESSAGE -> OperatorMessageHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_chat_message_operator, parent, false)
            )
            VIEW_TYPE_DATE -> DateHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_chat_date, parent, false)
            )
            else -> EmptyHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_chat_empty, parent, false)
            )
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
        // A null token removes every pending callback and message on this handler, so nothing
        // queued runs after the adapter leaves the list.
        mainHandler.removeCallbacksAndMessages(null)
    }

    override fun getItemCount(): Int {
        return currentList().size
    }

    override fun getItemViewType(position: Int): Int {
        val item = currentList()[position]
        return when (item) {
            is ClientMessageItem -> VIEW_TYPE_CLIENT_MESSAGE
            is OperatorMessageItem -> VIEW_TYPE_OPERATOR_MESSAGE
            is DateItem -> VIEW_TYPE_DATE
            else -> 0
        }
    }

    inner class DateHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val dateView by itemView.bindView<DateChatView>(R.id.chat_date)

        fun bind(date: String) {
            dateView.showDate(date)
        }
    }

    inner class ClientMessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val messageView by itemView.bindView<MessageView>(R.id.client_message)

        fun bind(message: Message) {
            messageView.showMessage(message)
        }
    }

    inner class EmptyHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class OperatorMessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val messageView by itemView.bindView<MessageView>(R.id.operator_message)

        fun bind(message: Message) {
            messageView.showMessage(message)
        }
    }

    private fun currentList(): List<BasketEntry> {
        return differ.currentList
    }

    private companion object {
        private const val VIEW_TYPE_CLIENT_MESSAGE = 11
        private const val VIEW_TYPE_OPERATOR_MESSAGE = 22
        private const val VIEW_TYPE_DATE = 33
    }
}
