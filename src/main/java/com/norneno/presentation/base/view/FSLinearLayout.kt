/*
 * Caps its height by replacing the parent's height spec with AT_MOST maxHeight whenever the cap is
 * above 0; a cap of 0 leaves measuring as it was.
 */
package com.norneno.presentation.base.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** A LinearLayout whose height can be capped. */
class FSLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    private var maxHeight = 0

    fun setMaxHeight(px: Int) {
        maxHeight = px
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For example, maxHeight 300 gives AT_MOST 300 whatever the parent offered.
        val spec = if (maxHeight > 0) MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) else heightMeasureSpec
        super.onMeasure(widthMeasureSpec, spec)
    }
}
