/*
 * Builds a sale card in code: an image, a name and a description stacked vertically. Assigning
 * sale fills all three views and applies the description visibility. A tap flips the sale's own
 * isShowDetail flag. Because the flag lives on the Sale object, binding the same object again
 * keeps the card open or closed.
 */
package com.norneno.presentation.feature.sale.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.norneno.data.dto.sale.Sale
import com.norneno.presentation.base.view.WebImageView

/** A sale card: picture and name; a tap opens or closes the description. */
class SalesItemView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val image = WebImageView(context)
    private val nameView = TextView(context)
    private val descriptionView = TextView(context)

    var sale: Sale? = null
        set(value) {
            field = value
            val offer = value?.offer
            nameView.text = offer?.name.orEmpty()
            descriptionView.text = offer?.description.orEmpty()
            // The image is hidden when the offer has no image address, and also when there is no
            // offer at all.
            image.visibility = if (offer?.image.isNullOrEmpty()) GONE else VISIBLE
            image.loadImage(offer?.image, true, scaleType = ImageView.ScaleType.CENTER_CROP)
            // Reapplies visibility from the newly bound sale's flag, so a reused view does not
            // keep the previous sale's open state.
            showDetail()
        }

    init {
        orientation = VERTICAL
        // 12 dp converted to pixels, e.g. at density 2.0 this gives 24 px on every side.
        val pad = (12 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        image.setAspectRatio(25, 10)
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        nameView.textSize = 18f
        addView(nameView)
        addView(descriptionView)
        setOnClickListener {
            // With no sale bound, a tap does nothing.
            val sale = sale ?: return@setOnClickListener
            sale.isShowDetail = !sale.isShowDetail
            showDetail()
        }
    }

    private fun showDetail() {
        // The description shows only when the flag is set and the text is not empty, so an offer
        // without a description never opens.
        descriptionView.visibility = if (sale?.isShowDetail == true && descriptionView.text.isNotEmpty()) VISIBLE else GONE
    }
}
