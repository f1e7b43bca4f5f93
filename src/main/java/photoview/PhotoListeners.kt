package photoview

import android.widget.ImageView

/**
 * Fun interfaces, so each listener can be passed as a Kotlin lambda.
 */
fun interface OnPhotoTapListener {
    /** [x] and [y] are the tap's place on the picture, 0..1. */
    fun onPhotoTap(view: ImageView, x: Float, y: Float)
}

fun interface OnOutsidePhotoTapListener {
    fun onOutsidePhotoTap(imageView: ImageView)
}

fun interface OnScaleChangeListener {
    fun onScaleChange(scale: Float, scaleFactor: Float, focusX: Float, focusY: Float)
}
