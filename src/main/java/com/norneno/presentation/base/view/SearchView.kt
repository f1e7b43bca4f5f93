package com.norneno.presentation.base.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** One-line search field; its owner listens to the text and hides it when done. */
class SearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    init {
        // Enter does not start a new line.
        isSingleLine = true
    }
}
