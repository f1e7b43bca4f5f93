/*
 * Shows one notification as title, text and date stacked vertically, padded by the history item
 * dimension. A null date clears the date text, so a reused view shows nothing stale.
 */
package com.norneno.presentation.feature.notification.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.norneno.data.dto.Notification
import com.norneno.domain.managers.DateMapper
import ru.NorneNo.EssentukiShawerma.R

/** A notification: title, text and when it came. */
class NotificationItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val titleView = TextView(context)
    private val textView = TextView(context)
    private val dateView = TextView(context)

    init {
        orientation = VERTICAL
        val pad = resources.getDimensionPixelSize(R.dimen.history_item_padding)
        setPadding(pad, pad, pad, pad)
        addView(titleView)
        addView(textView)
        addView(dateView)
    }

    fun setNotification(notification: Notification) {
        titleView.text = notification.title
        textView.text = notification.text
        dateView.text = notification.date?.let { DateMapper.getFormattedDate(it) }
    }
}
