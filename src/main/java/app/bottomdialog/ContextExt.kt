/*
 * Context extension forms of ColorUtils calls, so views can write context.getAttrColor(attr). Each
 * one forwards unchanged, except getScreenHeight, which reads the display metrics itself.
 */
package app.bottomdialog

import android.content.Context
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes

fun Context.getAttrColor(@AttrRes attr: Int): Int = ColorUtils.getColorFromAttr(this, attr)

fun Context.getAccentColor(): Int = ColorUtils.getAccentColor(this)

fun Context.getScreenWidth(): Int = ColorUtils.getScreenWidth(this)

fun Context.getScreenHeight(): Int = resources.displayMetrics.heightPixels

val Context.isTablet: Boolean get() = ColorUtils.isTablet(this)

fun Context.getColorCompat(@ColorRes id: Int): Int = ColorUtils.getColor(this, id)

fun Context.getThemeColor(@AttrRes attr: Int): Int = ColorUtils.getColorFromAttr(this, attr)

/**
 * Takes dp as an Int and gives truncated pixels, as ColorUtils.dpToPx does.
 */
fun Context.dpToPx(dp: Int): Int = ColorUtils.dpToPx(this, dp)
