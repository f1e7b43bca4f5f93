package com.norneno.presentation.feature.feedback.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.bottomdialog.hide
import app.bottomdialog.show
import app.feedback.adapter.AttachmentDto
import app.feedback.adapter.OrderFeedBackQuestion
import app.feedback.adapter.SendFeedback
import app.ui.orderdetails.OrderRepository
import app.widget.LoadingProgress
import com.norneno.data.dto.feedback.FeedBackType
import com.norneno.data.dto.feedback.OrderFeedback
import com.norneno.data.ws.response.OrderFeedBackResponse
import com.norneno.domain.managers.DateMapper
import com.norneno.presentation.base.view.PrimaryButtonView
import java.io.File
import java.util.Date
import ru.NorneNo.EssentukiShawerma.R

/** The form at the top of the reviews: order, kind of review, text, an optional picture and send. */
class SendFeedbackItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), LoadingProgress {

    private val orderSpinner by lazy { findViewById<Spinner>(R.id.send_feedback_order) }
    private val typeSpinner by lazy { findViewById<Spinner>(R.id.send_feedback_type) }
    private val messageInput by lazy { findViewById<EditText>(R.id.send_feedback_message) }
    private val imageName by lazy { findViewById<TextView>(R.id.send_feedback_image) }
    private val attachButton by lazy { findViewById<PrimaryButtonView>(R.id.send_feedback_attach) }
    private val sendButton by lazy { findViewById<PrimaryButtonView>(R.id.send_feedback_button) }
    private val progress by lazy { findViewById<View>(R.id.send_feedback_progress) }

    /**
     * Kept in the same order as the order spinner's items, so a selected position maps straight to
     * an order.
     */
    private var orders: List<OrderFeedback> = emptyList()
    private var image: File? = null

    /** Called with whether a picture is attached, so the picker can offer to remove it. */
    var onAttachClick: ((Boolean) -> Unit)? = null

    fun bind(
        onSend: ((SendFeedback) -> Unit)?,
        onSendFull: ((String?, Date?, OrderFeedBackQuestion?, ArrayList<AttachmentDto>?) -> Unit)?,
        recyclerView: RecyclerView?,
    ) {
        typeSpinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
            FeedBackType.values().map { context.getString(it.titleRes) })
        attachButton.setOnClickListener { onAttachClick?.invoke(image != null) }
        sendButton.setOnClickListener {
            // Scrolls the list to the top first, so the form stays in view while the send runs.
            recyclerView?.scrollToPosition(0)
            onSend?.invoke(SendFeedback(messageInput.text.toString(), FeedBackType.values()[typeSpinner.selectedItemPosition],
                image, orders.getOrNull(orderSpinner.selectedItemPosition)?.orderId))
        }
    }

    /** The orders the user may review; the order the details screen asked about comes first. */
    fun showOrderResponse(response: OrderFeedBackResponse) {
        val wanted = OrderRepository.feedback
        val list = response.orders.orEmpty()
        // Sorting by a Boolean in descending order puts the match first, and the stable sort keeps
        // the rest in place: with [A, B, C] and B wanted, the list becomes [B, A, C].
        orders = list.sortedByDescending { it.orderId == wanted?.orderId }
        orderSpinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
            orders.map { context.getString(R.string.feedback_order_item, it.orderNumber, DateMapper.getFormattedDate(it.date)) })
    }

    fun showAttachment(file: File?) {
        image = file
        imageName.text = file?.name
    }

    fun reset() {
        messageInput.setText("")
        // Also drops the stored picture, so the next send goes without it.
        showAttachment(null)
    }

    override fun showProgress() = progress.show()

    override fun hideProgress() = progress.hide()
}
