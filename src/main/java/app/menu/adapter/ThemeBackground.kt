/*
 * Builds a ripple background whose content is a state list: one color when the view is activated
 * and another otherwise. createBackground supplies the activated and ripple color from a theme
 * color resource.
 */
package app.menu.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import app.bottomdialog.ColorUtils
import ru.NorneNo.EssentukiShawerma.R

object ThemeBackground {

    private fun createSelectorDrawable(activatedColor: Int, colorPrimaryDark: Int): Drawable {
        val colorDrawable = StateListDrawable()
        colorDrawable.addState(intArrayOf(android.R.attr.state_activated), ColorDrawable(activatedColor))
        // An empty state set matches every state, so it must be added after the activated state or
        // it would shadow it.
        colorDrawable.addState(IntArray(0), ColorDrawable(colorPrimaryDark))
        return colorDrawable
    }

    private fun createRippleDrawable(activatedColor: Int, colorPrimaryDark: Int): Drawable {
        // The single empty state set makes the ripple use activatedColor in every state.
        val rippleColorStateList = ColorStateList(
            arrayOf(IntArray(0)),
            intArrayOf(activatedColor)
        )
        return RippleDrawable(
            rippleColorStateList,
            createSelectorDrawable(activatedColor, colorPrimaryDark),
            null
        )
    }

    fun createBackground(context: Context): Drawable {
        val backgroundColor = ColorUtils.getColorCompat(context, R.color.shadow_color_left_menu, false)
        return createRippleDrawable(backgroundColor, 0)

    }
}
