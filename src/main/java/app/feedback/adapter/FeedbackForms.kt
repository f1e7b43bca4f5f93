package app.feedback.adapter

import com.norneno.data.dto.feedback.FeedBackType
import java.io.File

/** What the send form hands over. */
class SendFeedback(val message: String, val type: FeedBackType?, val image: File?, val orderId: String?)

class OrderFeedBackQuestion(val id: String, val text: String)

class AttachmentDto(val url: String)

/** A picture attached to a review. */
class BellAttachment(val url: String)
