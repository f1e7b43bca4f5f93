/*
 * Models user feedback: a typed review with an optional picture, an answer and an order number.
 * FeedBackType ties each type to its title string. OrderFeedback names an order the user may
 * review.
 */
package com.norneno.data.dto.feedback

import androidx.annotation.StringRes
import java.util.Date
import ru.NorneNo.EssentukiShawerma.R

class FeedBack(
    val id: String? = null,
    val name: String? = null,
    val message: String? = null,
    val type: FeedBackType? = null,
    val date: Date? = null,
    val image: String? = null,
    val answer: String? = null,
    val orderNumber: String? = null,
)

enum class FeedBackType(@StringRes val titleRes: Int) {
    PRAISE(R.string.feedback_type_praise),
    COMPLAINT(R.string.feedback_type_complaint),
    PROPOSAL(R.string.feedback_type_proposal),
}

/** An order the user may write a review about. */
class OrderFeedback(val orderId: String, val orderNumber: String, val date: Date)
