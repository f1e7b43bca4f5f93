// Stands in for com.github.mmin18:realtimeblurview (not served): a plain view that dims what lies
// behind it instead of blurring it; the blur radius is kept only.
package com.github.mmin18.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

class RealtimeBlurView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var radius = 0f

    init {
        setBackgroundColor(Color.argb(0xCC, 0, 0, 0))
    }

    fun setBlurRadius(radius: Float) {
        this.radius = radius
    }
}
