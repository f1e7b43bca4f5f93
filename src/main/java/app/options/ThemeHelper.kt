package app.options

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import app.bottomdialog.getColor
import app.bottomdialog.getThemeColor
import app.bottomdialog.getTintColor
import com.norneno.data.pref.SettingsPref
import ru.NorneNo.EssentukiShawerma.R

/**
 * Manages theme detection and tinted resource access.
 *
 * Determines the active toolbar style from the current theme color
 * and provides access to tinted drawables and the accent color.
 * The accent color is cached to avoid repeated parsing and resolution.
 */
object ThemeHelper {
    /**
     * Zero marks an empty cache, so a real accent color of 0 (fully transparent black) is resolved
     * again on every call.
     */
    private var cachedAccentColor: Int = 0

    /** Clears the cached accent color */
    fun clearCachedAccentColor() {
        cachedAccentColor = 0
    }

    /**
     * Determines toolbar style based on theme color, or returns BRIGHT.
     * Compares theme color against known style colors.
     */
    fun getToolbarStyle(context: Context): ToolbarStyle {
        val toolbarColor: Int = getThemeColor(context, R.attr.colorToolbar)
        return when (toolbarColor) {
            // Exact ARGB equality is needed; a theme color that differs by any channel falls
            // through to BRIGHT.
            ContextCompat.getColor(context, R.color.white) -> ToolbarStyle.LIGHT
            ContextCompat.getColor(context, R.color.dark_blue) -> ToolbarStyle.BLUE
            ContextCompat.getColor(context, R.color.dark_primary) -> ToolbarStyle.DARK
            else -> ToolbarStyle.BRIGHT
        }
    }

    /** Returns the accent color, with caching to avoid repeated parsing */
    fun getAccentColor(context: Context): Int {
        // The cache is never refreshed by itself; after the stored accent changes,
        // clearCachedAccentColor must be called.
        if (cachedAccentColor == 0) {
            cachedAccentColor = try {
                // Parse the stored accent color as hex
                Color.parseColor("#" + SettingsPref.colorAccent)
            } catch (e: Exception) {
                // Fallback to default main color
                getColor(context, R.color.main_color, false)
            }
        }
        return cachedAccentColor
    }

    /** Returns a tinted drawable for the given resource */
    fun getTintedDrawable(context: Context, @DrawableRes iconRes: Int): Drawable? {
        val drawable: Drawable? = ContextCompat.getDrawable(context, iconRes)
        with(TintUtils) {
            // SRC_IN keeps the drawable's shape and replaces its colors with the tint; a null
            // drawable is passed to tint as is.
            tint(drawable, getTintColor(context), TintUtils.TintMode.SRC_IN)
        }
        return drawable
    }

    /** Returns toolbar color as ARGB based on style */
    fun getToolbarColorForStyle(context: Context): Int {
        return when (getToolbarStyle(context)) {
            ToolbarStyle.LIGHT -> Color.argb(255, 246, 246, 246)
            ToolbarStyle.DARK -> Color.argb(255, 40, 40, 40)
            // BRIGHT uses alpha 102 of 255, about 40% opaque, so content shows through the
            // toolbar.
            ToolbarStyle.BRIGHT -> Color.argb(102, 246, 246, 246)
            ToolbarStyle.BLUE -> Color.argb(255, 44, 46, 64)
        }
    }

    /** Named toolbar visual styles */
    enum class ToolbarStyle { LIGHT, BLUE, DARK, BRIGHT }
}
