/*
 * Shows a single-colour rounded card with an elevation shadow, where setShadowType chooses whether
 * the top corners, the bottom corners or all four are rounded.
 */
package com.norneno.presentation.base.view.shadowRoundedView

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import app.bottomdialog.ColorUtils
import app.shadow.ShadowType
import ru.NorneNo.EssentukiShawerma.R

/** A card whose corners are rounded on the edges its [ShadowType] names, filled with one colour. */
class ShadowRoundedView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    private val radius = ColorUtils.getDimension(context, R.dimen.main_radius)
    private val shape = GradientDrawable().apply { setColor(ColorUtils.backgroundColor(context)) }

    init {
        background = shape
        // The shadow depth follows the corner radius: a 16 px radius gives 8 px elevation.
        elevation = radius / 2
        setShadowType(ShadowType.ALL)
    }

    fun setFillColor(color: Int) = shape.setColor(color)

    fun setShadowType(type: ShadowType) {
        val top = if (type == ShadowType.ALL || type == ShadowType.TOP) radius else 0f
        val bottom = if (type == ShadowType.ALL || type == ShadowType.BOTTOM) radius else 0f
        // GradientDrawable reads x/y pairs for top-left, top-right, bottom-right and bottom-left,
        // so the first four values round the top and the last four the bottom; any other type
        // leaves both square.
        shape.cornerRadii = floatArrayOf(top, top, top, top, bottom, bottom, bottom, bottom)
    }
}
