/*
 * Adds the underline flag to the paint once at construction, OR-ing it into the existing flags so
 * those already set stay.
 */
package com.norneno.presentation.base.view

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import com.norneno.presentation.base.view.base.BaseTextView

/** Text drawn underlined, like a link. */
class UnderlineTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    BaseTextView(context, attrs, defStyleAttr) {

    init {
        paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }
}
