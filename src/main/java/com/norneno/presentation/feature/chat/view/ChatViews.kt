package com.norneno.presentation.feature.chat.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import app.bottomdialog.setVisible
import com.norneno.data.dto.chat.ChatUser
import com.norneno.data.dto.chat.Message
import com.norneno.data.dto.chat.MessageStatus
import com.norneno.domain.managers.DateMapper
import com.norneno.presentation.base.view.WebImageView
import ru.NorneNo.EssentukiShawerma.R

/** The day heading between chat messages. */
class DateChatView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    init {
        gravity = Gravity.CENTER
    }

    fun showDate(date: String) {
        text = date
    }
}

/** One chat message: the sender when it changes, the text or picture, the time and, for the client's own, whether it was read. */
class MessageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /**
     * Children are created and added in the constructor in a fixed order: name, text, image, time.
     */
    private val nameView = TextView(context)
    private val textView = TextView(context)
    private val imageView = WebImageView(context)
    private val timeView = TextView(context)

    init {
        orientation = VERTICAL
        val size = resources.getDimensionPixelSize(R.dimen.chat_image_size)
        addView(nameView)
        addView(textView)
        // The picture always takes the square chat_image_size, whatever the image.
        addView(imageView, LayoutParams(size, size))
        addView(timeView)
    }

    fun showMessage(message: Message) {
        // The name shows only when the message says so, but it is always set to client or
        // operator.
        nameView.setVisible(message.shownName)
        nameView.setText(if (message.from == ChatUser.CLIENT) R.string.chat_name_client else R.string.chat_name_operator)
        textView.setVisible(!message.text.isNullOrEmpty())
        textView.text = message.text
        val image = message.image
        imageView.showOpenableImage(image)
        val time = DateMapper.getFormattedTime(message.date)
        // Operator messages show the bare time; client messages put it inside the read string when
        // the status is READED, and inside the sent string otherwise.
        timeView.text = if (message.from == ChatUser.CLIENT) {
            context.getString(if (message.status == MessageStatus.READED) R.string.chat_status_read else R.string.chat_status_sent, time)
        } else time
    }
}
