package com.norneno.presentation.feature.feedback.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import app.bottomdialog.setVisible
import app.feedback.adapter.BellAttachment
import com.norneno.data.dto.feedback.FeedBack
import com.norneno.domain.managers.DateMapper
import com.norneno.presentation.base.view.PrimaryButtonView
import com.norneno.presentation.base.view.WebImageView
import feedback.FeedbackActions
import ru.NorneNo.EssentukiShawerma.R

/** A review: author, date, text, its picture, the shop's answer and a complain button on other people's reviews. */
class FeedBackItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val titleView = TextView(context)
    private val messageView = TextView(context)
    private val imageView = WebImageView(context)
    private val answerView = TextView(context)
    private val complainButton = PrimaryButtonView(context).apply { setText(R.string.general_complain) }

    init {
        orientation = VERTICAL
        val pad = resources.getDimensionPixelSize(R.dimen.history_item_padding)
        setPadding(pad, pad, pad, pad)
        addView(titleView)
        addView(messageView)
        val size = resources.getDimensionPixelSize(R.dimen.chat_image_size)
        addView(imageView, LayoutParams(size, size))
        addView(answerView)
        addView(complainButton)
    }

    fun bind(item: FeedBack, actions: FeedbackActions?, onClick: ((FeedBack, List<BellAttachment>) -> Unit)?) {
        // Name and formatted date are joined with a comma, and missing parts are skipped, so a
        // review without a date shows only the name.
        titleView.text = listOfNotNull(item.name, item.date?.let { DateMapper.getFormattedDate(it) }).joinToString(", ")
        messageView.text = item.message
        val image = item.image
        imageView.showOpenableImage(image)
        answerView.setVisible(!item.answer.isNullOrEmpty())
        // The answer is wrapped in the answer string, and the line is hidden when there is none.
        answerView.text = item.answer?.let { context.getString(R.string.feedback_answer, it) }
        complainButton.setVisible(actions == FeedbackActions.ALL && onClick != null)
        // The attachment list is empty when the review has no picture, and holds one item
        // otherwise.
        complainButton.setOnClickListener { onClick?.invoke(item, listOfNotNull(image?.let { BellAttachment(it) })) }
    }
}
