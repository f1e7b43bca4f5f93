/*
 * An AppCompatEditText under its own type, defaulting to the platform editTextStyle attribute so
 * the theme's edit-text style applies.
 */
package com.norneno.presentation.base.view.base

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class BaseEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle) :
    AppCompatEditText(context, attrs, defStyleAttr)
