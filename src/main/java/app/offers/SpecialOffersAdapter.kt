/*
 * Binds `SpecialOffer` items into cards with an image and an optional title, and reports taps
 * through `onItemClick`. Each bind stores the offer in the holder and sizes the card from the
 * screen width and the adapter's item count. It then posts an image load that animates only when
 * the card width or the device orientation has changed since the holder last saw them.
 */
package app.offers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.norneno.data.dto.specialOffers.SpecialOffer
import com.norneno.data.pref.SettingsPref
import com.norneno.presentation.base.view.WebImageView
import com.norneno.presentation.base.view.base.BaseTextView
import app.bottomdialog.ColorUtils
import app.bottomdialog.setVisible
import app.bottomdialog.setWidth
import kotlin.math.roundToInt
import ru.NorneNo.EssentukiShawerma.R
import app.ui.loadmore.BaseListAdapter

class SpecialOffersAdapter : BaseListAdapter() {

    /**
     * Read when a card is tapped, so it can be set or replaced after the holders exist.
     */
    var onItemClick: ((SpecialOffer) -> Unit)? = null

    init {
        enabled = false
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int) = SpecialOfferViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_special_offer, parent, false)
    )

    override fun bindItem(holder: RecyclerView.ViewHolder, position: Int) {
        bindOfferViewHolder(holder as SpecialOfferViewHolder, position)
    }

    fun bindOfferViewHolder(holder: SpecialOfferViewHolder, position: Int)
        = holder.bind(getItem(position) as SpecialOffer)

    inner class SpecialOfferViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val image: WebImageView = itemView.findViewById<WebImageView>(R.id.specialOfferImage)
            .apply {
                // Keeps the image at a 25:10 width-to-height ratio.
                setAspectRatio(25, 10)
            }

        private val name: BaseTextView = itemView.findViewById(R.id.specialOfferName)

        private var offer: SpecialOffer? = null

        // Captured when the holder is created, then updated in `updateImageSize` to detect
        // rotations between binds.
        private var orientation = itemView.context.resources.configuration.orientation

        init {
            itemView.setOnClickListener {
                val offer = this.offer
                // A tap before the first `bind` finds no offer and is ignored.
                if (offer != null) {
                    onItemClick?.invoke(offer)
                }
            }
        }

        fun bind(offer: SpecialOffer) {
            this.offer = offer
            updateImageSize(offer)
            name.text = offer.name
            name.setVisible(SettingsPref.isShowOffersTitle)
        }

        private fun updateImageSize(offer: SpecialOffer) {
            // `itemCount` is the adapter's total item count, reached through the inner class.
            val isOneVisibleItem = itemCount == 1
            val itemContext = itemView.context
            val screenWidth = ColorUtils.getScreenWidth(itemContext)
            // Tablets give a lone card full width and 80% of the screen otherwise. Phones always
            // use 40%. For example, a 1080 px phone gets 432 px, and a 1600 px tablet with several
            // offers gets 1280 px.
            val width = if (ColorUtils.isTablet(itemContext)) {
                if (isOneVisibleItem) {
                    ViewGroup.LayoutParams.MATCH_PARENT
                } else {
                    (screenWidth * 0.8).roundToInt()
                }
            } else {
                (screenWidth * 0.4).roundToInt()
            }

            // A missing `LayoutParams` counts as width 0, so the width is applied.
            val isSizeChanged = if ((itemView.layoutParams?.width ?: 0) != width) {
                itemView.setWidth(width)
                true
            } else {
                false
            }

            val itemOrientation = itemView.context.resources.configuration.orientation
            val isOrientationChanged = if (itemOrientation != orientation) {
                orientation = itemOrientation
                true
            } else {
                false
            }

            // Recycled holders that keep the same width and orientation load without animation.
            val isAnimateImageLoading = isSizeChanged || isOrientationChanged

            // Posting defers the load to a later UI-thread turn, after the new width has been set
            // on the view.
            itemView.post {
                loadImage(offer, isAnimateImageLoading)
            }
        }

        private fun loadImage(offer: SpecialOffer, isAnimate: Boolean) {
            image.load(
                offer.image,
                true,
                isAnimate = isAnimate,
                scaleType = ImageView.ScaleType.CENTER_CROP
            )
        }
    }
}
