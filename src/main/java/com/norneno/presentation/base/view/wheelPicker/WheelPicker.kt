package com.norneno.presentation.base.view.wheelPicker

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

/** A scrolling wheel of text items; the centred one is the current item. */
class WheelPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : NumberPicker(context, attrs) {

    init {
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        wrapSelectorWheel = false
    }

    fun setData(data: List<String>) {
        // The old names are cleared before the range changes, because they may be fewer than the
        // new range and NumberPicker reads them by value.
        displayedValues = null
        minValue = 0
        maxValue = (data.size - 1).coerceAtLeast(0)
        // An empty list still gets one blank entry, which getCurrentItemPosition reports as -1.
        displayedValues = if (data.isEmpty()) arrayOf("") else data.toTypedArray()
        value = 0
    }

    /** Moves the wheel to [position]; the platform wheel sets it at once, with or without [animate]. */
    fun selectPosition(position: Int, animate: Boolean) {
        value = position
    }

    fun getCurrentItemPosition(): Int = if (maxValue == 0 && displayedValues?.firstOrNull().isNullOrEmpty()) -1 else value

    /** The 3-D look of the wheel: items fade towards its edges. */
    fun setDegreeEnabled(enabled: Boolean) {
        isVerticalFadingEdgeEnabled = enabled
    }
}
