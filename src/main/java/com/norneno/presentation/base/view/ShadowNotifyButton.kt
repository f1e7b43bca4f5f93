/*
 * Builds a vertical, centred card with a message above a full-width primary button, on a
 * background from DrawableFactory. Texts come either as string resources or as strings. Only
 * setContent also changes the button's visibility; setTexts and setTitle leave it as it was.
 */
package com.norneno.presentation.base.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import androidx.annotation.StringRes
import app.bottomdialog.setVisible
import app.options.DrawableFactory
import com.norneno.presentation.base.view.base.BaseTextView

/** A notice card: a message and an optional button under it. */
class ShadowNotifyButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    private val titleView = BaseTextView(context).apply { gravity = Gravity.CENTER }
    private val button = PrimaryButtonView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        background = DrawableFactory.createBackgroundDrawable(context)
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(button, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setTitle(@StringRes title: Int) = titleView.setText(title)

    fun setTexts(@StringRes title: Int, @StringRes buttonText: Int) {
        titleView.setText(title)
        button.setText(buttonText)
    }

    fun setContent(text: String, buttonText: String?) {
        titleView.text = text
        button.text = buttonText
        // A null buttonText hides the button rather than showing it empty.
        setButtonVisibility(buttonText != null)
    }

    fun setButtonVisibility(visible: Boolean) = button.setVisible(visible)

    fun setOnButtonClickListener(listener: OnClickListener?) = button.setOnClickListener(listener)
}
