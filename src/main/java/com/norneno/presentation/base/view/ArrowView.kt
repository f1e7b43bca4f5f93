package com.norneno.presentation.base.view

import android.content.Context
import android.util.AttributeSet
import com.norneno.presentation.base.view.base.BaseImageView

/** An arrow that points down, or up when expanded. */
open class ArrowView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    BaseImageView(context, attrs, defStyleAttr) {

    /**
     * Animates from the current angle, so repeating the same state does nothing visible; 180°
     * turns the arrow up.
     */
    fun setRotationArrow(expanded: Boolean) {
        animate().rotation(if (expanded) 180f else 0f).start()
    }
}

/** The handle line on top of a bottom sheet. */
class DownArrowView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ArrowView(context, attrs, defStyleAttr)
