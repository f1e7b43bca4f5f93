/*
 * An open AppCompatImageView base for the image views here; setImageColor tints the drawable
 * through a colour filter.
 */
package com.norneno.presentation.base.view.base

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

open class BaseImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(context, attrs, defStyleAttr) {

    fun setImageColor(color: Int) = setColorFilter(color)
}
