/*
 * Shows a list whose first row is a send-feedback form, followed by one row per FeedBack in the
 * inherited items list. getItemCount, getItemViewType and bindItem all shift by one position to
 * make room for that form row. The inflated form view is kept in sendItemView, so
 * showOrderResponse, showAttachment and resetSendItem reach it only after the form row has been
 * created. The listeners and actions are read each time a row binds, so set them before rows bind.
 * The RecyclerView reference is held only while the adapter is attached, and it is handed to the
 * form row.
 */
package app.feedback.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.ui.loadmore.BaseListAdapter
import com.norneno.data.dto.feedback.FeedBack
import com.norneno.data.ws.response.OrderFeedBackResponse
import com.norneno.presentation.feature.feedback.view.FeedBackItemView
import com.norneno.presentation.feature.feedback.view.SendFeedbackItemView
import feedback.FeedbackActions
import java.io.File
import java.util.Date
import ru.NorneNo.EssentukiShawerma.R

class FeedbackAdapter: BaseListAdapter() {

    private val TYPE_SEND_FEEDBACK = 1
    private val TYPE_FEEDBACK = 2

    var sendItemView: SendFeedbackItemView? = null
        private set

    var actions: FeedbackActions? = null

    var onSendListener: ((SendFeedback) -> Unit)? = null
    var onSendFullListener: ((String?, Date?, OrderFeedBackQuestion?, ArrayList<AttachmentDto>?) -> Unit)? = null

    var onFeedbackClickListener: ((FeedBack, List<BellAttachment>) -> Unit)? = null

    private var recyclerView: RecyclerView? = null

    /**
     * One extra row for the form, so three feedback items give a count of four.
     */
    override fun getItemCount(): Int {
        return items.size.inc()
    }

    /**
     * Only position 0 is the form row; every later position is a feedback row.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> TYPE_SEND_FEEDBACK
            else -> TYPE_FEEDBACK
        }
    }

    override fun bindItem(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SendFeedbackViewHolder) {
            holder.bind()
        } else if (holder is FeedBackViewHolder) {
            // Position 1 maps to items[0]. The cast expects every element of items to be a
            // FeedBack.
            val index = position.dec()
            val item = items[index] as FeedBack

            holder.bind(item)
        }
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_SEND_FEEDBACK) {
            // The layout root must be a SendFeedbackItemView for this cast to succeed. Each time a
            // form holder is created, the field is overwritten, so it points at the newest form
            // view.
            sendItemView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_send_feedback, parent, false) as SendFeedbackItemView

            SendFeedbackViewHolder(sendItemView!!)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_feedback, parent, false)

            FeedBackViewHolder(view)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    fun showOrderResponse(feedBack: OrderFeedBackResponse) {
        sendItemView?.showOrderResponse(feedBack)
    }

    fun showAttachment(file: File) {
        sendItemView?.showAttachment(file)
    }

    fun resetSendItem() {
        sendItemView?.reset()
    }

    /**
     * The loop scans every item, so if an id appears twice, the last match is the one removed.
     */
    fun removeFeedback(feedbackId: String) {
        var index = -1

        items.forEachIndexed { idx, item ->
            if ((item as FeedBack).id == feedbackId) {
                index = idx
            }
        }

        // An unknown id leaves the list unchanged and skips the refresh.
        if (index >= 0) {
            items.removeAt(index)
            notifyDataSetChanged()
        }
    }

    inner class SendFeedbackViewHolder(view: View) : ViewHolder(view) {

        private val sendView = view as SendFeedbackItemView

        fun bind() {
            // Passes the listeners as they are at bind time, and recyclerView is null while
            // detached.
            sendView.bind(onSendListener, onSendFullListener, recyclerView)
        }
    }

    inner class FeedBackViewHolder(view: View) : ViewHolder(view) {

        private val feedbackView = view as FeedBackItemView

        fun bind(item: FeedBack) {
            feedbackView.bind(item, actions, onFeedbackClickListener)
        }
    }
}
