/*
 * Builds the app's background, selector and shadow drawables, reading colors from theme attributes
 * of the given Context and sizes from dimension resources. ShadowShape paints an oval shadow: a
 * radial gradient circle with a smaller solid circle over it. Its gradient depends on the shape's
 * width, so it is rebuilt on every resize. The selector builders wrap GradientDrawables in a
 * StateListDrawable, always adding the specific state before the empty state set, because a
 * StateListDrawable uses the first entry that matches. The shadow padding is read once and then
 * shared by all calls.
 */
package app.options

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.OvalShape

import app.bottomdialog.ColorUtils
import app.bottomdialog.ResourceUtils

import ru.NorneNo.EssentukiShawerma.R

object DrawableFactory {

    /**
     * Read from resources on first use only, then cached for the life of the process, so later
     * calls never reload the dimension.
     */
    private val shadowPaddingLazy = lazy { ResourceUtils.getDimensionPixelSize(R.dimen.shadow_content_padding) }

    // Oval filled with fillColor, surrounded by a radial shadow ring of width shadowWidth.
    class ShadowShape(
        private val fillColor: Int,
        private val shadowColor: Int,
        private val shadowWidth: Int
    ) : OvalShape() {
        /**
         * Stays null until the shape is wide enough for updateGradient to build it.
         */
        private var gradient: RadialGradient? = null
        private val shadowPaint = Paint()
        private val fillPaint = Paint().apply { color = fillColor }

        init { updateGradient(rect().width().toInt()) }

        /**
         * For a width of 100 px the radius is 50, so the gradient is centred at (50, 50) and fades
         * from shadowColor at the centre to transparent at the edge. A width of 0 or 1 gives a
         * radius below 1 and is skipped, and the previous gradient, if any, stays.
         */
        private fun updateGradient(size: Int) {
            val radius = size / 2f
            if (radius < 1f) return
            gradient = RadialGradient(radius, radius, radius,
                intArrayOf(shadowColor, Color.TRANSPARENT), null, Shader.TileMode.CLAMP)
            shadowPaint.shader = gradient
        }

        /**
         * The paint passed in by ShapeDrawable is ignored and the shape's own two paints are used.
         * Both radii come from the width: at a width of 100 and a shadowWidth of 8, the shadow
         * circle has radius 50 and the fill radius 42. The fill hides the centre of the gradient,
         * so only its outer 8 px band shows, fading outwards.
         */
        override fun draw(canvas: Canvas, paint: Paint) {
            val cX = rect().width() / 2
            val cY = rect().height() / 2
            canvas.drawCircle(cX, cY, cX, shadowPaint)
            canvas.drawCircle(cX, cY, cX - shadowWidth, fillPaint)
        }

        /**
         * The gradient's centre and radius depend on the width, so it has to be rebuilt here after
         * the base class stores the new size. Height changes alone do not affect the gradient.
         */
        override fun onResize(width: Float, height: Float) {
            super.onResize(width, height)
            updateGradient(width.toInt())
        }
    }

    private fun getShadowPadding(): Int = shadowPaddingLazy.value

    /**
     * The padding argument only sets the drawable's content insets; by default it equals the
     * cached shadow padding.
     */
    fun createShadowDrawable(context: Context, padding: Int = getShadowPadding()): Drawable {
        val shadowColor = ColorUtils.getColorFromAttr(context, R.attr.colorShadow)
        val fillColor = ColorUtils.getColorFromAttr(context, R.attr.colorBackground)

        return ShapeDrawable().apply {
            // The shadow ring always uses the default shadow padding, regardless of the drawable padding.
            shape = ShadowShape(fillColor, shadowColor, getShadowPadding())
            setPadding(padding, padding, padding, padding)
        }
    }

    fun createBackgroundDrawable(context: Context): GradientDrawable {
        return GradientDrawable().apply {
            setColor(ColorUtils.getColorFromAttr(context, R.attr.colorBackground))
            shape = GradientDrawable.RECTANGLE
            cornerRadius = ColorUtils.getDimension(context, R.dimen.main_radius)
        }
    }

    fun createRoundedDrawable(color: Int, cornerRadius: Float): Drawable {
        return GradientDrawable().apply {
            setColor(color)
            this.cornerRadius = cornerRadius
        }
    }

    /**
     * The pressed entry must stay before the empty state set, which matches every state. If the
     * order were swapped, the pressed color would never show. Both entries use the same corner
     * radius, so only the color changes on touch.
     */
    fun createPressedStateDrawable(
        context: Context,
        cornerRadius: Float = ResourceUtils.getDimensionPixelSize(R.dimen.main_radius).toFloat(),
        color: Int = ColorUtils.getColorFromAttr(context, R.attr.colorBackground),
        pressedColor: Int = ColorUtils.getColorFromAttr(context, R.attr.colorBackgroundSelected)
    ): Drawable {
        return StateListDrawable().apply {
            // When the press ends, the pressed look fades out over 400 ms, while pressing switches
            // at once.
            setExitFadeDuration(400)
            addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
                this.cornerRadius = cornerRadius
                setColor(pressedColor)
            })
            addState(intArrayOf(), GradientDrawable().apply {
                this.cornerRadius = cornerRadius
                setColor(color)
            })
        }
    }

    /**
     * A null or non-positive strokeWidth, including the default 0, gives no stroke. When a stroke
     * is set, it is identical in both states. No fade is set, so switching selection is instant.
     */
    fun createSelectedStateDrawable(
        context: Context,
        cornerRadius: Float = ResourceUtils.getDimensionPixelSize(R.dimen.main_radius).toFloat(),
        color: Int = ColorUtils.getColorFromAttr(context, R.attr.colorBackground),
        selectedColor: Int = ColorUtils.getColorFromAttr(context, R.attr.colorBackgroundSelected),
        strokeWidth: Int? = 0,
        strokeColor: Int = ColorUtils.getColorFromAttr(context, R.attr.colorEmptyIconMain)
    ): Drawable {
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_selected), GradientDrawable().apply {
                this.cornerRadius = cornerRadius
                setColor(selectedColor)
                if (strokeWidth != null && strokeWidth > 0) {
                    setStroke(strokeWidth, strokeColor)
                }
            })
            addState(intArrayOf(), GradientDrawable().apply {
                this.cornerRadius = cornerRadius
                setColor(color)
                if (strokeWidth != null && strokeWidth > 0) {
                    setStroke(strokeWidth, strokeColor)
                }
            })
        }
    }

    /**
     * The stroke is set on both states, so only the fill changes when pressed.
     */
    fun createPressedStrokeDrawable(
        context: Context,
        strokeColor: Int = Color.parseColor("#20C2C2C2"),
        strokeWidth: Int = ColorUtils.dpToPx(context, 1),
        cornerRadius: Float = ResourceUtils.getDimensionPixelSize(R.dimen.main_radius).toFloat(),
        color: Int = ColorUtils.getColorFromAttr(context, R.attr.colorBackground),
        pressedColor: Int = ColorUtils.getColorFromAttr(context, R.attr.colorBackgroundSelected)
    ): Drawable {
        return StateListDrawable().apply {
            setExitFadeDuration(400)
            addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
                this.cornerRadius = cornerRadius
                setColor(pressedColor)
                setStroke(strokeWidth, strokeColor)
            })
            addState(intArrayOf(), GradientDrawable().apply {
                this.cornerRadius = cornerRadius
                setColor(color)
                setStroke(strokeWidth, strokeColor)
            })
        }
    }

    /**
     * Selected shows a solid fill in color. Otherwise only a strokeWidth outline in the same color
     * shows, with no fill set. Fades run both ways over 400 ms. The fixed 100 px corner radius
     * rounds the shape fully on small views.
     */
    fun createSelectedCircleDrawable(context: Context, color: Int, strokeWidth: Int): Drawable {
        return StateListDrawable().apply {
            setExitFadeDuration(400)
            setEnterFadeDuration(400)
            addState(
                intArrayOf(android.R.attr.state_selected),
                GradientDrawable().apply {
                    this.cornerRadius = 100f
                    setColor(color)
                }
            )
            addState(
                intArrayOf(),
                GradientDrawable().apply {
                    this.cornerRadius = 100f
                    this.setStroke(strokeWidth, color)
                }
            )
        }
    }

    /**
     * The stroke width is fixed at 2 dp whatever the caller passes. Only the corner radius can be
     * overridden.
     */
    fun createStrokedDrawable(
        context: Context,
        color: Int,
        strokeColor: Int,
        cornerRadius: Float = ColorUtils.getDimension(context, R.dimen.main_radius)
    ): Drawable {
        return GradientDrawable().apply {
            setColor(color)
            setStroke(ColorUtils.dpToPx(context, 2), strokeColor)
            this.cornerRadius = cornerRadius
        }
    }

    /**
     * The default entry reuses createRoundedDrawable, so the normal and pressed shapes have the
     * same radius and differ only in color.
     */
    fun createSelectorDrawable(
        normalColor: Int,
        pressedColor: Int,
        cornerRadius: Float
    ): Drawable {
        return StateListDrawable().apply {
            setExitFadeDuration(400)
            addState(
                intArrayOf(android.R.attr.state_pressed),
                GradientDrawable().apply {
                    setColor(pressedColor)
                    this.cornerRadius = cornerRadius
                }
            )
            addState(intArrayOf(), createRoundedDrawable(normalColor, cornerRadius))
        }
    }

    /**
     * Takes both colors from the current theme and keeps the caller's radius.
     */
    fun createDefaultSelectorDrawable(context: Context, cornerRadius: Float): Drawable {
        val normalColor = ColorUtils.getColorFromAttr(context, R.attr.colorBackground)
        val pressedColor = ColorUtils.getColorFromAttr(context, R.attr.colorBackgroundSelected)
        return createSelectorDrawable(normalColor, pressedColor, cornerRadius)
    }

    /**
     * The caller's color becomes the normal state. Only the pressed color and radius come from the
     * theme.
     */
    fun createSelectedSelectorDrawable(context: Context, color: Int): Drawable {
        val pressedColor = ColorUtils.getColorFromAttr(context, R.attr.colorBackgroundSelected)
        val cornerRadius = ColorUtils.getDimension(context, R.dimen.main_radius)
        return createSelectorDrawable(color, pressedColor, cornerRadius)
    }
}
