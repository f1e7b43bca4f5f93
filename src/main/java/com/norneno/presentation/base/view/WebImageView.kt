/*
 * Wraps Glide loading for an image view, with optional centre crop, a custom blur transformation,
 * a cross-fade and a fixed aspect ratio. setBlur only stores the transformation, and that blur
 * then applies to every later loadImage call. load and setImage are shortcuts into loadImage with
 * some options fixed. The aspect ratio is enforced in onMeasure from the measured width, whatever
 * image is loaded.
 */
package com.norneno.presentation.base.view

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentActivity
import app.bottomdialog.ColorUtils
import app.bottomdialog.setVisible
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import java.security.MessageDigest
import ui.dialog.ImageFullScreenDialog

/** An image loaded from a web address with Glide. */
class WebImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Once set, the blur stays for every later load; nothing here clears it.
     */
    private var blur: Blur? = null
    /**
     * Both ratio values must be above 0 for the ratio to take effect.
     */
    private var ratioWidth = 0
    private var ratioHeight = 0

    /** Blurs the loaded image: it is scaled down by [sampling] and back up, [radius] times softened. */
    fun setBlur(radius: Int, sampling: Int) {
        blur = Blur(radius, sampling)
    }

    /** Keeps the height at width * h / w. */
    fun setAspectRatio(w: Int, h: Int) {
        ratioWidth = w
        ratioHeight = h
        requestLayout()
    }

    /** Sets the view size in dp. */
    fun setSize(w: Int, h: Int) {
        // Works on the view's current layout params, so they must already exist; dp values go
        // through ColorUtils.dpToPx.
        layoutParams = layoutParams.apply {
            width = ColorUtils.dpToPx(context, w)
            height = ColorUtils.dpToPx(context, h)
        }
    }

    /** Loads [url]; with [cached] false the memory and disk caches are bypassed. */
    fun loadImage(
        url: String?,
        cached: Boolean = true,
        centerCrop: Boolean = false,
        crop: Boolean = centerCrop,
        scaleType: ScaleType? = null,
        animate: Boolean = false
    ) {
        scaleType?.let { this.scaleType = it }
        // Glide.with(view) ties the request to the lifecycle of the view's host.
        var request = Glide.with(this).load(url)
        // Both caches are skipped, so the image is fetched again on each call.
        if (!cached) request = request.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
        // crop defaults to the centerCrop argument, and only crop is read; the crop runs before
        // the blur, so the blur works on the cropped bitmap.
        val transforms = listOfNotNull(if (crop) CenterCrop() else null, blur)
        // With neither crop nor blur, no transform call is made.
        if (transforms.isNotEmpty()) request = request.transform(*transforms.toTypedArray())
        if (animate) request = request.transition(DrawableTransitionOptions.withCrossFade())
        request.into(this)
    }

    /**
     * load never crops, but it still applies any blur set earlier.
     */
    fun load(url: String?, cached: Boolean, isAnimate: Boolean = false, scaleType: ScaleType? = null) =
        loadImage(url, cached, scaleType = scaleType, animate = isAnimate)

    fun setImage(url: String?, cached: Boolean = true, crop: Boolean = false, scaleType: ScaleType? = null) =
        loadImage(url, cached, crop = crop, scaleType = scaleType)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (ratioWidth > 0 && ratioHeight > 0) {
            // With a 16:9 ratio and a measured width of 320, the height is 320 * 9 / 16 = 180;
            // integer division rounds down, and the height measured by super is discarded.
            setMeasuredDimension(measuredWidth, measuredWidth * ratioHeight / ratioWidth)
        }
    }

    private class Blur(private val radius: Int, private val sampling: Int) : BitmapTransformation() {
        override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
            // outWidth and outHeight are not used; the result has the input bitmap's size.
            var bitmap = toTransform
            // The pass count is radius 1..4 → 1, 5..9 → 2, 10 → 3, and a radius below 1 counts as
            // 1. Each filtered shrink and re-enlarge softens the image further.
            repeat(radius.coerceAtLeast(1) / 5 + 1) {
                // Sizes stay at least 1 px: width 100 with sampling 4 gives 25, then back to 100.
                // sampling must be at least 1.
                val small = Bitmap.createScaledBitmap(bitmap, (bitmap.width / sampling).coerceAtLeast(1), (bitmap.height / sampling).coerceAtLeast(1), true)
                bitmap = Bitmap.createScaledBitmap(small, toTransform.width, toTransform.height, true)
            }
            return bitmap
        }

        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            // The key holds both parameters, so the disk cache keeps differently blurred variants
            // apart.
            messageDigest.update("blur$radius.$sampling".toByteArray())
        }

        /**
         * equals and hashCode follow the same two values, as Glide compares transformations when
         * reusing cached results.
         */
        override fun equals(other: Any?) = other is Blur && other.radius == radius && other.sampling == sampling

        override fun hashCode() = radius * 31 + sampling
    }

    /** Shows the image, or hides itself without one; a tap opens the image full screen. */
    fun showOpenableImage(image: String?) {
        // A null or empty image hides the view and returns without loading.
        setVisible(!image.isNullOrEmpty())
        if (image.isNullOrEmpty()) return
        setImage(image, crop = true)
        setOnClickListener {
            (context as? FragmentActivity)?.supportFragmentManager?.let {
                ImageFullScreenDialog.newInstance(image, true).show(it, ImageFullScreenDialog.getTag())
            }
        }
    }
}
