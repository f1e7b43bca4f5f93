/*
 * Small view pieces for the menu and modifier screens, built in code without layouts. addText
 * appends a sized TextView to a LinearLayout. The chip, basket and header views call it in
 * property initializers, which run before their init blocks set padding and gravity. ChipView dims
 * unselected chips, and its two subclasses pass their bound item to a listener interface when
 * clicked.
 */
package com.norneno.presentation.feature.menu.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.norneno.data.dto.foods.Label
import com.norneno.data.dto.foods.LightCategoryFood
import com.norneno.data.pref.LocationPref
import java.util.Locale

/**
 * Whole amounts drop the decimals, and others keep two, with a dot from Locale.US, followed by a
 * space and the currency code. For example, 250.0 gives "250" and 99.5 gives "99.50" before the
 * code.
 */
internal fun Double.menuPrice(): String =
    String.format(Locale.US, if (this % 1.0 == 0.0) "%.0f" else "%.2f", this) + " " + LocationPref.currencyCode

/**
 * A positive weight sets the width to 0 so the weight shares out the row's free space; otherwise
 * the text wraps its content.
 */
internal fun LinearLayout.addText(size: Float = 14f, weight: Float = 0f): TextView =
    TextView(context).also {
        it.textSize = size
        addView(it, LinearLayout.LayoutParams(if (weight > 0) 0 else LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, weight))
    }

/** A chip of a text that can be selected. */
abstract class ChipView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    protected val title = addText()

    init {
        gravity = Gravity.CENTER
        // Padding of 8dp in pixels, doubled on the left and right.
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(2 * pad, pad, 2 * pad, pad)
        isClickable = true
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // Selected chips are fully opaque, and the others are drawn at 60% alpha.
        alpha = if (selected) 1f else 0.6f
    }
}

/** A label chip of the menu's label filter. */
class LabelItemView(context: Context, attrs: AttributeSet? = null) : ChipView(context, attrs) {
    interface LabelClickListener {
        fun onLabelClick(label: Label?)
    }

    var labelListener: LabelClickListener? = null
    private var label: Label? = null

    init {
        // Tapping an already selected chip reports null instead of its label, which turns the
        // filter off.
        setOnClickListener { labelListener?.onLabelClick(if (isSelected) null else label) }
    }

    fun bind(label: Label) {
        this.label = label
        title.text = label.name
        // Color.parseColor throws on an unreadable color string; runCatching swallows that, and
        // the text keeps its default color.
        label.color?.let { runCatching { title.setTextColor(android.graphics.Color.parseColor(it)) } }
    }
}

/** A category chip of the quick category strip. */
class CategoryLabelItemView(context: Context, attrs: AttributeSet? = null) : ChipView(context, attrs) {
    interface CategoryClickListener {
        fun onCategoryClick(category: LightCategoryFood?)
    }

    var labelListener: CategoryClickListener? = null
    private var category: LightCategoryFood? = null

    init {
        // Passes the bound category, which is null until bind runs.
        setOnClickListener { labelListener?.onCategoryClick(category) }
    }

    /**
     * Only the first chip gets a start margin equal to its left padding, and only when the parent
     * gave it MarginLayoutParams.
     */
    fun bind(item: LightCategoryFood, isFirst: Boolean) {
        category = item
        title.text = item.name
        (layoutParams as? MarginLayoutParams)?.marginStart = if (isFirst) paddingLeft else 0
    }
}

/** The basket button: a title and a price. */
class BasketButtonView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /**
     * The title takes the free width, so the price sits at the end of the row.
     */
    private val titleView = addText(16f, 1f)
    private val priceView = addText(16f)

    init {
        gravity = Gravity.CENTER_VERTICAL
        val pad = (12 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        titleView.setText(ru.NorneNo.EssentukiShawerma.R.string.menu_basket)
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setPrice(price: Double) {
        priceView.text = price.menuPrice()
    }

    fun getPrice(): CharSequence = priceView.text
}

/** The tooltip of the menu header: where the order goes and how it is delivered. */
class HeaderMenuView(context: Context) : LinearLayout(context) {
    private val text = addText(16f)

    init {
        orientation = VERTICAL
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
    }

    fun bind(title: String) {
        text.text = title
        // Binding also makes the view visible.
        visibility = View.VISIBLE
    }
}
