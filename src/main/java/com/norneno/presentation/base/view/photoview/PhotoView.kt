/*
 * Displays a drawable fitted inside the view and lets the user pinch it between 1 and MAX_SCALE
 * times, drag it while zoomed, and tap it. The scale and the pan offsets dx and dy are shared
 * state: both gesture detectors change them, and applyMatrix rebuilds the image matrix from them.
 * It also rebuilds the matrix after a size or drawable change, because the fit factor depends on
 * both.
 */
package com.norneno.presentation.base.view.photoview

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import photoview.OnOutsidePhotoTapListener
import photoview.OnPhotoTapListener
import photoview.OnScaleChangeListener

/** A picture fitted to the view that can be pinched to 1..[MAX_SCALE] times, dragged when zoomed, and tapped. */
class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    private var scale = 1f
    private var dx = 0f
    private var dy = 0f
    private var photoTap: OnPhotoTapListener? = null
    private var outsideTap: OnOutsidePhotoTapListener? = null
    private var scaleChange: OnScaleChangeListener? = null

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The product is clamped and the listener gets the clamped ratio: at scale 2.5 a
            // detector factor of 1.6 gives 4, clamped to 3, so the reported factor is 3 / 2.5 =
            // 1.2.
            val newScale = (scale * detector.scaleFactor).coerceIn(1f, MAX_SCALE)
            val factor = newScale / scale
            scale = newScale
            // At the fitted size the pan is dropped, which re-centres the picture.
            if (scale == 1f) { dx = 0f; dy = 0f }
            applyMatrix()
            scaleChange?.onScaleChange(scale, factor, detector.focusX, detector.focusY)
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val rect = displayRect()
            if (rect != null && rect.contains(e.x, e.y)) {
                // Coordinates are fractions of the displayed picture, so a tap at its middle gives
                // 0.5, 0.5 at any zoom.
                photoTap?.onPhotoTap(this@PhotoView, (e.x - rect.left) / rect.width(), (e.y - rect.top) / rect.height())
            } else {
                outsideTap?.onOutsidePhotoTap(this@PhotoView)
            }
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (scale == 1f) return false
            // distanceX and distanceY are the previous position minus the current one, so
            // subtracting them moves the picture with the finger.
            dx -= distanceX
            dy -= distanceY
            applyMatrix()
            return true
        }
    })

    init {
        // Only the matrix scale type makes the view draw with imageMatrix.
        scaleType = ScaleType.MATRIX
    }

    fun setOnPhotoTapListener(listener: OnPhotoTapListener) {
        photoTap = listener
    }

    fun setOnOutsidePhotoTapListener(listener: OnOutsidePhotoTapListener) {
        outsideTap = listener
    }

    fun setOnScaleChangeListener(listener: OnScaleChangeListener) {
        scaleChange = listener
    }

    /**
     * Both detectors see every event so a pinch and a drag can share one gesture; returning true
     * keeps the rest of the gesture coming to this view.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        return true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyMatrix()
    }

    override fun setImageDrawable(drawable: android.graphics.drawable.Drawable?) {
        super.setImageDrawable(drawable)
        applyMatrix()
    }

    /** Where the picture lies in the view now, or null without a picture. */
    private fun displayRect(): RectF? {
        val picture = drawable ?: return null
        return RectF(0f, 0f, picture.intrinsicWidth.toFloat(), picture.intrinsicHeight.toFloat()).also { imageMatrix.mapRect(it) }
    }

    private fun applyMatrix() {
        val picture = drawable ?: return
        // Before layout the width is 0, and sizeless drawables report a non-positive size; either
        // would spoil the fit division, so the matrix is left unchanged.
        if (width == 0 || picture.intrinsicWidth <= 0 || picture.intrinsicHeight <= 0) return
        // The smaller ratio fits the whole picture: a 2000x2000 picture in a 1000x500 view gives
        // min(0.5, 0.25) = 0.25, so at scale 1 it is drawn 500x500 and shifted by (250 + dx, dy)
        // to centre it.
        val fit = minOf(width.toFloat() / picture.intrinsicWidth, height.toFloat() / picture.intrinsicHeight)
        imageMatrix = Matrix().apply {
            postScale(fit * scale, fit * scale)
            postTranslate((width - picture.intrinsicWidth * fit * scale) / 2 + dx, (height - picture.intrinsicHeight * fit * scale) / 2 + dy)
        }
    }

    private companion object {
        const val MAX_SCALE = 3f
    }
}
