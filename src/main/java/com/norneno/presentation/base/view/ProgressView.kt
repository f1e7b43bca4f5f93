/*
 * Provides a FrameLayout that serves as the LoadingProgress overlay. Because it is clickable, it
 * takes touches so that views under it do not get them while it is shown. PrimaryProgressBarView
 * is a bare ProgressBar subclass.
 */
package com.norneno.presentation.base.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ProgressBar
import app.bottomdialog.hide
import app.bottomdialog.show
import app.widget.LoadingProgress

/** A screen-covering layer with a spinner, shown while something loads. */
class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr), LoadingProgress {

    init {
        isClickable = true
    }

    override fun showProgress() = show()

    override fun hideProgress() = hide()
}

class PrimaryProgressBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ProgressBar(context, attrs, defStyleAttr)
