/*
 * Lets the user drag the last child along one axis to dismiss the screen. onInterceptTouchEvent
 * records the start position and takes over the gesture once movement passes the touch slop.
 * onTouchEvent then moves the content with the finger and reports progress. On release it either
 * finishes, with or without a fade, or springs the content back.
 */
package com.norneno.presentation.base.view.swipeLayout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import swipe.DragDirectMode
import kotlin.math.abs

/** Lets its content be dragged away; dragged past [backFactor] of its size it finishes, else it springs back. */
class SwipeBackLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private var mode = DragDirectMode.VERTICAL
    private var backFactor = 0.5f
    private var finishImmediately = false
    private var pullEnabled = true
    private var finishListener: (() -> Unit)? = null
    private var swipeListener: ((Float, Float) -> Unit)? = null
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var start = 0f
    private var dragging = false

    fun setDragDirectMode(mode: DragDirectMode) {
        this.mode = mode
    }

    fun setFinishListener(listener: () -> Unit) {
        finishListener = listener
    }

    fun setBackFactor(factor: Float) {
        backFactor = factor
    }

    fun setEnableFinishImmediately(enable: Boolean) {
        finishImmediately = enable
    }

    fun setOnSwipeBackListener(listener: (Float, Float) -> Unit) {
        swipeListener = listener
    }

    fun setEnablePullToBack(enable: Boolean) {
        pullEnabled = enable
    }

    /**
     * Raw screen coordinates are used so the content's own translation does not change the
     * measured drag.
     */
    private fun pos(e: MotionEvent) = if (mode == DragDirectMode.VERTICAL) e.rawY else e.rawX

    /**
     * At least 1 so the fraction division works before layout.
     */
    private fun size() = (if (mode == DragDirectMode.VERTICAL) height else width).coerceAtLeast(1)

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        // A second pointer stops interception, leaving multi-touch gestures to the children.
        if (!pullEnabled || e.pointerCount > 1) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { start = pos(e); dragging = false }
            MotionEvent.ACTION_MOVE -> dragging = abs(pos(e) - start) > slop
        }
        return dragging
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val content = getChildAt(childCount - 1) ?: return false
        val offset = pos(e) - start
        // The offset keeps its direction for the translation, but the fraction does not: with a
        // height of 1000, an offset of -600 gives 0.6, which passes the default factor of 0.5 on
        // release.
        val fraction = (abs(offset) / size()).coerceAtMost(1f)
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (mode == DragDirectMode.VERTICAL) content.translationY = offset else content.translationX = offset
                swipeListener?.invoke(fraction, offset)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                if (fraction >= backFactor) {
                    if (finishImmediately) finishListener?.invoke()
                    else content.animate().alpha(0f).withEndAction { finishListener?.invoke() }
                } else {
                    // Below the factor the content animates back and the listener is told the drag
                    // is undone.
                    content.animate().translationX(0f).translationY(0f)
                    swipeListener?.invoke(0f, 0f)
                }
            }
        }
        return true
    }
}
