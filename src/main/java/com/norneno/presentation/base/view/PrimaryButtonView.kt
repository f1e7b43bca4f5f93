/*
 * A plain AppCompatButton under its own type, taking the AppCompat buttonStyle attribute as its
 * default style.
 */
package com.norneno.presentation.base.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class PrimaryButtonView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.appcompat.R.attr.buttonStyle) :
    AppCompatButton(context, attrs, defStyleAttr)
