/*
 * Shows one image, loaded by URL, in a dialog over a blurred background, with pinch zoom, tap to
 * close and a vertical swipe to close. newInstance puts the URL in the arguments and picks the
 * style. onCreateView wires up the views and starts a Glide load that reports back to this
 * fragment as its RequestListener: success hides the progress view, and failure also closes the
 * dialog. photoView and swipeLayout are shared fields that steer each other. Zooming turns swiping
 * off, and swipe progress fades the photo.
 */
package ui.dialog

import android.app.Dialog
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.crashlytics.CrashlyticsManager
import com.norneno.domain.utility.RealMetricsUtils
import com.norneno.presentation.base.view.photoview.PhotoView
import com.norneno.presentation.base.view.swipeLayout.SwipeBackLayout
import com.github.mmin18.widget.RealtimeBlurView
import photoview.OnOutsidePhotoTapListener
import photoview.OnPhotoTapListener
import photoview.OnScaleChangeListener
import ru.NorneNo.EssentukiShawerma.R
import swipe.DragDirectMode
import app.bottomdialog.FloatUtils
import app.bottomdialog.hide
import app.bottomdialog.show

class ImageFullScreenDialog : DialogFragment(), RequestListener<Drawable> {

    private var photoView: PhotoView? = null
    private var swipeLayout: SwipeBackLayout? = null
    private var progressView: View? = null

    /**
     * Returning false lets Glide go on with its own failure handling. The dialog is closed because
     * there is nothing to show, and the allowing-state-loss variant avoids a crash if state was
     * already saved.
     */
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        progressView?.hide()
        dismissAllowingStateLoss()
        return false
    }

    /**
     * Returning false leaves Glide to put the drawable into photoView itself, so only the spinner
     * needs hiding here.
     */
    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        progressView?.hide()
        return false
    }

    /**
     * Rotation changes the real screen width and height, so the photo's minimum size is worked out
     * again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateViewSize()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The window fills the screen both ways, whichever style newInstance picked.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_image_fullscreen, container, false)

        // Local copies let the null check below smart-cast them for the rest of the method.
        val context = context
        val arguments = arguments

        // Without a context or arguments no image can be loaded, so the dialog closes and no view
        // is made.
        if (context == null || arguments == null) {
            dismissAllowingStateLoss()
            return null
        }

        photoView = view.findViewById(R.id.fragment_image_view)

        progressView = view.findViewById<View>(R.id.fragment_image_progress)
        // The spinner stays on until one of the Glide callbacks above hides it.
        progressView?.show()

        updateViewSize()

        // Any tap on the photo closes the dialog.
        photoView?.setOnPhotoTapListener(object : OnPhotoTapListener {
            override fun onPhotoTap(view: ImageView, x: Float, y: Float) {
                dismissAllowingStateLoss()
            }
        })

        // A tap outside the photo's bounds also closes it.
        photoView?.setOnOutsidePhotoTapListener(object : OnOutsidePhotoTapListener {
            override fun onOutsidePhotoTap(imageView: ImageView) {
                dismissAllowingStateLoss()
            }
        })

        // Swipe-to-close is only allowed while the photo is not zoomed
        photoView?.setOnScaleChangeListener(object : OnScaleChangeListener {
            override fun onScaleChange(scale: Float, scaleFactor: Float, focusX: Float, focusY: Float) {
                // For example, a pinch to scale 2 sends false and locks the swipe; going back to
                // scale 1 turns it on again.
                swipeLayout?.setEnablePullToBack(FloatUtils.isEqual(scale, 1f))
            }
        })

        val image = arguments.getString(URL_IMAGE)
        // listener(this) sends the load result to onLoadFailed or onResourceReady.
        photoView?.let { Glide.with(context).load(image).listener(this).into(it) }

        swipeLayout = view.findViewById(R.id.fragment_swipe_layout)
        swipeLayout?.setDragDirectMode(DragDirectMode.VERTICAL)
        // When a swipe finishes, the dialog is dismissed.
        swipeLayout?.setFinishListener(FinishCallback())
        swipeLayout?.setBackFactor(0.2f)
        swipeLayout?.setEnableFinishImmediately(true)
        // Swipe progress feeds SwipeAlphaListener, which fades the photo.
        swipeLayout?.setOnSwipeBackListener(SwipeAlphaListener())

        val blurImageView = view.findViewById<RealtimeBlurView>(R.id.blur_image_view)
        // 30dp is turned into pixels for the current density, so a density of 2 gives a 60px
        // radius.
        blurImageView.setBlurRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics))

        return view
    }

    /**
     * If the fragment manager has already saved its state, show throws. The error is logged and
     * the dialog is simply not shown, instead of crashing the caller.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            super.show(manager, tag)
        } catch (e: IllegalStateException) {
            CrashlyticsManager.logMessage("ImageFullScreenDialog ${e.message}")
        }
    }

    /**
     * The minimum size comes from RealMetricsUtils and needs an attached context, since
     * requireContext() throws otherwise.
     */
    private fun updateViewSize() {
        // This is called from onCreateView and onConfigurationChanged, both of which run while the
        // fragment is attached.
        photoView?.setMinimumWidth(RealMetricsUtils.getWidth(requireContext()))
        photoView?.setMinimumHeight(RealMetricsUtils.getHeight(requireContext()))
    }

    companion object {

        /**
         * This is the arguments key that newInstance writes and onCreateView reads.
         */
        private const val URL_IMAGE = "url_image"

        private val tag = ImageFullScreenDialog::class.java.simpleName

        /**
         * This returns the simple class name, for use as the fragment manager tag.
         */
        fun getTag(): String {
            return tag
        }

        /**
         * Both styles drop the title. fullScreen only chooses between the FullScreenDialogStyle
         * and ScreenDialogStyle themes.
         */
        fun newInstance(urlImage: String, fullScreen: Boolean): ImageFullScreenDialog {
            val fragment = ImageFullScreenDialog()
            val args = Bundle()
            args.putString(URL_IMAGE, urlImage)
            fragment.arguments = args
            if (fullScreen) {
                fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogStyle)
            } else {
                fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ScreenDialogStyle)
            }

            return fragment
        }
    }

    /**
     * A function object given to swipeLayout as its finish listener.
     */
    inner class FinishCallback : () -> Unit {
        override fun invoke() {
            dismissAllowingStateLoss()
        }
    }

    // Fades the photo out while it is being swiped away
    inner class SwipeAlphaListener : (Float, Float) -> Unit {
        /**
         * A fraction of 0.25 gives an alpha of 0.75 and a fraction of 1 makes the photo invisible;
         * value is not used.
         */
        override fun invoke(fraction: Float, value: Float) {
            photoView?.alpha = 1 - fraction
        }
    }
}
