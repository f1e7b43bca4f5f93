package com.norneno.domain.utility

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

/** The full size of the display in px, system bars included. */
object RealMetricsUtils {

    /**
     * Fresh metrics on every call, in the current rotation. defaultDisplay is deprecated, hence
     * the suppression.
     */
    private fun metrics(context: Context) = DisplayMetrics().also {
        @Suppress("DEPRECATION")
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(it)
    }

    fun getHeight(context: Context): Int = metrics(context).heightPixels

    fun getWidth(context: Context): Int = metrics(context).widthPixels
}
