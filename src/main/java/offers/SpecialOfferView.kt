/*
 * Shows one special offer using two layouts, portrait and landscape, that are both inflated up
 * front. Only one of them is ever attached, as this frame's only child. bindOffer fills both
 * layouts, so switching between them needs no rebinding. currentOrientation records the
 * orientation of the last swap. updateLayout runs at construction, on attach and on configuration
 * change, and swaps the child only when that orientation differs. On tablets the portrait layout
 * is used in every orientation.
 */
package offers

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.bottomdialog.getScreenHeight
import app.bottomdialog.getScreenWidth
import app.bottomdialog.isTablet
import com.norneno.data.dto.specialOffers.SpecialOffer
import com.norneno.presentation.base.view.FSLinearLayout
import com.norneno.presentation.base.view.WebImageView
import com.norneno.presentation.base.view.base.BaseTextView
import ru.NorneNo.EssentukiShawerma.R
import kotlin.math.roundToInt

class SpecialOfferView constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /**
     * Both layouts are inflated with no parent, so they are detached and stay in memory until
     * updateLayout adds one.
     */
    private val portraitView: View = LayoutInflater.from(context).inflate(R.layout.custom_view_offer_portrait, null)
    private val landscapeView: View = LayoutInflater.from(context).inflate(R.layout.custom_view_offer_landscape, null)

    /**
     * Only the landscape layout's description container gets a height cap.
     */
    private val descriptionContainer: FSLinearLayout = landscapeView.findViewById(R.id.offerDescriptionContainer)

    private val portraitImage: WebImageView = portraitView.findViewById(R.id.offerImage)
    private val landscapeImage: WebImageView = landscapeView.findViewById(R.id.offerImage)
    private val portraitName: BaseTextView = portraitView.findViewById(R.id.offerName)
    private val landscapeName: BaseTextView = landscapeView.findViewById(R.id.offerName)
    private val portraitDescription: BaseTextView = portraitView.findViewById(R.id.offerDescription)
    private val landscapeDescription: BaseTextView = landscapeView.findViewById(R.id.offerDescription)

    /**
     * Assigned in init before updateLayout runs, because the view getter reads it.
     */
    private var currentOrientation: Int

    init {
        currentOrientation = resources.configuration.orientation

        // The blur is applied once per image here; bindOffer does not reapply it.
        portraitImage.setBlur(25, 10)
        landscapeImage.setBlur(25, 10)

        // The cap is 60% of a screen dimension: a phone whose getScreenHeight is 2000 gets 1200,
        // while tablets use screen width instead.
        descriptionContainer.setMaxHeight(
                (if (context.isTablet) context.getScreenWidth() else context.getScreenHeight()).times(0.6).roundToInt()
        )

        // firstLayout forces the add, since currentOrientation was just set to the current
        // orientation and the early return would otherwise skip it.
        updateLayout(firstLayout = true)

        // Turning off clipping lets children draw outside this frame's bounds and padding.
        setClipChildren(false)
        setClipToPadding(false)
    }

    // Swaps the child layout when the orientation has changed since the last call
    private fun updateLayout(firstLayout: Boolean = false) {
        val newOrientation = resources.configuration.orientation
        // On tablets an orientation change still passes this check, so the portrait view is
        // removed and added back unchanged.
        if (newOrientation == currentOrientation && !firstLayout) return
        currentOrientation = newOrientation
        // Removing first is required, because adding a view that still has this frame as parent
        // throws.
        removeAllViews()
        addView(view)
    }

    /**
     * Tablets always take the portrait layout; phones take the layout of the current orientation.
     */
    private val view: View
        get() = if (context.isTablet || currentOrientation == Configuration.ORIENTATION_PORTRAIT) portraitView else landscapeView

    fun bindOffer(offer: SpecialOffer) {
        portraitImage.loadImage(offer.image, true, scaleType = ImageView.ScaleType.CENTER_CROP)
        landscapeImage.loadImage(offer.image, true, scaleType = ImageView.ScaleType.CENTER_CROP)
        // A null name or description shows as an empty string.
        portraitName.text = offer.name.orEmpty()
        landscapeName.text = offer.name.orEmpty()
        portraitDescription.text = offer.description.orEmpty()
        landscapeDescription.text = offer.description.orEmpty()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Attaching catches orientation changes that happened while the view was detached.
        updateLayout()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateLayout()
    }
}
