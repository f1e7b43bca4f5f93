/*
 * Wraps PorterDuff colour filters so callers pick a tint mode from a short enum; tinting sets the
 * drawable's colour filter, replacing any filter it had, and a null drawable is ignored.
 */
package app.options

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable

/** Tints drawables in place. */
object TintUtils {

    enum class TintMode(val mode: PorterDuff.Mode) { SRC(PorterDuff.Mode.SRC), SRC_IN(PorterDuff.Mode.SRC_IN), SRC_ATOP(PorterDuff.Mode.SRC_ATOP) }

    fun tint(drawable: Drawable?, color: Int, mode: TintMode) {
        drawable?.colorFilter = PorterDuffColorFilter(color, mode.mode)
    }

    fun applyTint(drawable: Drawable?, color: Int, mode: TintMode) = tint(drawable, color, mode)
}

typealias TintHelper = TintUtils
