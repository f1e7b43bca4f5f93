/*
 * Resolves theme attributes, colour resources and dimensions for views. Many thin aliases all
 * funnel into getColorFromAttr, ContextCompat or the display metrics. Beside ColorUtils sit hex
 * formatting of colours, parsing of stored hex with a theme fallback, and a tolerant float
 * comparison.
 */
package app.bottomdialog

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat
import app.options.ThemeHelper
import ru.NorneNo.EssentukiShawerma.R

/** Theme colours, dimensions and screen metrics. */
object ColorUtils {

    fun getColorFromAttr(context: Context, @AttrRes attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        // An attribute pointing at a colour resource is loaded through ContextCompat. An inline
        // colour value is returned from data. An attribute that does not resolve leaves both
        // fields zero and gives 0, which is fully transparent.
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }

    fun getAttrColor(context: Context, @AttrRes attr: Int): Int = getColorFromAttr(context, attr)

    fun getThemeColor(context: Context, @AttrRes attr: Int): Int = getColorFromAttr(context, attr)

    fun themeColor(context: Context, @AttrRes attr: Int): Int = getColorFromAttr(context, attr)

    fun backgroundColor(context: Context): Int = getColorFromAttr(context, R.attr.colorBackground)

    fun getAccentColor(context: Context): Int = ThemeHelper.getAccentColor(context)

    fun getPrimaryColor(context: Context): Int = getColorFromAttr(context, android.R.attr.colorPrimary)

    fun getColor(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)

    fun getColorCompat(context: Context, @ColorRes id: Int, withTheme: Boolean): Int =
        if (withTheme) context.resources.getColor(id, context.theme) else ContextCompat.getColor(context, id)

    /**
     * The array holds just one entry, the accent colour.
     */
    fun getRefreshColors(context: Context): IntArray = intArrayOf(getAccentColor(context))

    fun getColors(context: Context): IntArray = getRefreshColors(context)

    fun getMainColor(context: Context): Int = getAccentColor(context)

    fun getDimension(context: Context, @DimenRes id: Int): Float = context.resources.getDimension(id)

    fun getDimensionSize(context: Context, @DimenRes id: Int): Int = context.resources.getDimensionPixelSize(id)

    fun dpToPx(context: Context, dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    /**
     * Smallest width does not change on rotation, so a device is either a tablet in both
     * orientations or in neither.
     */
    fun isTablet(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600

    /** Compact theme: the narrow layouts of small phones. */
    fun isCompactTheme(context: Context): Boolean = context.resources.configuration.screenWidthDp < 360
}

/** Colours stored as hex text without '#'. */
object ColorHelper {
    /**
     * %08X writes all four bytes, alpha first, in upper case: opaque red 0xFFFF0000 becomes
     * FFFF0000.
     */
    fun toHex(color: Int): String = String.format("%08X", color)
}

object ColorAttributes {
    /** The stored colour when it parses, else the theme's [fallbackAttr]. */
    fun resolveColor(storedHex: String?, context: Context, @AttrRes fallbackAttr: Int): Int =
        storedHex?.let { runCatching { Color.parseColor("#$it") }.getOrNull() } ?: ColorUtils.getColorFromAttr(context, fallbackAttr)
}

object FloatUtils {
    /**
     * Differences under 0.0001 count as equal, so 0.1f + 0.2f matches 0.3f.
     */
    fun isEqual(a: Float, b: Float): Boolean = Math.abs(a - b) < 0.0001f
}

fun getAttrColor(context: Context, @AttrRes attr: Int): Int = ColorUtils.getColorFromAttr(context, attr)

fun getThemeColor(context: Context, @AttrRes attr: Int): Int = ColorUtils.getColorFromAttr(context, attr)

fun Context.resolveThemeColor(@AttrRes attr: Int): Int = ColorUtils.getColorFromAttr(this, attr)

fun getColor(context: Context, @ColorRes id: Int, withTheme: Boolean): Int = ColorUtils.getColorCompat(context, id, withTheme)

fun getTintColor(context: Context): Int = ColorUtils.getColorFromAttr(context, R.attr.colorToolbarIcon)

fun getScreenWidth(context: Context): Int = ColorUtils.getScreenWidth(context)

fun getRefreshColors(context: Context): IntArray = ColorUtils.getRefreshColors(context)

/**
 * This float form keeps the fraction, unlike the truncating Int form in ColorUtils.
 */
fun dpToPx(context: Context, dp: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
