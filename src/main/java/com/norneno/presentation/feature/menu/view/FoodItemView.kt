/*
 * Builds a food card in code. The image, name, description and favourite button sit on top, a row
 * of parameter choices sits under them, and the prices, macros and a minus/count/plus counter sit
 * at the bottom. Mode decides where taps go. In MENU they go to FoodItemListener and bind takes
 * the count from the Basket. In MODIFIERS the counter edits food.modifierCount itself and reports
 * each change to changeListener as a ButtonType. bind and showFood share show for the name, image,
 * prices and parameters, then each sets up the counter and description for its screen. A parameter
 * pick writes chosenParameterPosition on the Food itself.
 */
package com.norneno.presentation.feature.menu.view

import android.content.Context
import android.graphics.Paint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.foods.Macros
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.Basket
import com.norneno.domain.managers.SumManager
import com.norneno.presentation.base.view.WebImageView
import ru.NorneNo.EssentukiShawerma.R

/**
 * A food row. In the menu it shows the basket count of the chosen parameter with plus and minus;
 * on the modifiers screen the counter sets the quantity to add.
 */
class FoodItemView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Used in MENU mode. The two favourite calls return true when the change took effect, and only
     * then does the heart flip.
     */
    interface FoodItemListener {
        fun onPlusClick(food: Food?)
        fun onMinusClick(food: Food?)
        fun onFoodClick(food: Food?)
        fun onDescriptionClick(food: Food?, rowHeight: Int, maxRowHeight: Int)
        fun onAddFavorite(food: Food?): Boolean
        fun deleteFavorite(foodId: Int): Boolean
        fun onMacrosClick(macros: Macros)
    }

    enum class Mode { MENU, MODIFIERS }

    /**
     * Tells changeListener which control changed in MODIFIERS mode.
     */
    enum class ButtonType { FAVOURITE, COUNTER, PARAMETER }

    private val image = WebImageView(context)
    private val nameView: TextView
    private val descriptionView: TextView
    private val parametersView = LinearLayout(context)
    private val oldPriceView: TextView
    private val priceView: TextView
    private val favoriteView: TextView
    private val macrosView: TextView
    private val minusView: TextView
    private val countView: TextView
    private val plusView: TextView

    private var mode = Mode.MENU
    private var food: Food? = null
    private var listener: FoodItemListener? = null
    private var isFavorite = false
    private var basket: Basket? = null
    /**
     * In MODIFIERS, parameter taps work only while this is true; MENU ignores it.
     */
    private var selectionEnabled = true
    private var changeListener: ((ButtonType) -> Unit)? = null
    private var redrawListener: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        // 12dp in pixels: at density 2.0 this is 24 px at the sides and 12 px at the top and
        // bottom.
        val pad = (12 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad / 2, pad, pad / 2)
        val top = LinearLayout(context)
        addView(top)
        // The image is an 80dp square.
        val size = (80 * resources.displayMetrics.density).toInt()
        top.addView(image, LayoutParams(size, size))
        val texts = LinearLayout(context).apply { orientation = VERTICAL; setPadding(pad, 0, 0, 0) }
        // Zero width with weight 1 lets the text column take the space left between the image and
        // the favourite button.
        top.addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        nameView = texts.addText(16f)
        descriptionView = texts.addText(13f)
        descriptionView.ellipsize = TextUtils.TruncateAt.END
        favoriteView = top.addText(20f)
        addView(parametersView)
        val bottom = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        addView(bottom)
        oldPriceView = bottom.addText(14f)
        // The strike-through marks the price before the discount.
        oldPriceView.paintFlags = oldPriceView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        oldPriceView.setPadding(0, 0, pad, 0)
        priceView = bottom.addText(16f, 1f)
        macrosView = bottom.addText(14f)
        macrosView.setText(R.string.menu_macros)
        minusView = bottom.addText(20f)
        countView = bottom.addText(16f)
        plusView = bottom.addText(20f)
        minusView.text = "\u2212"
        plusView.text = "+"
        listOf(macrosView, minusView, countView, plusView, favoriteView).forEach { it.setPadding(pad, 0, pad, 0) }

        // A tap on the card opens the food only in MENU mode.
        setOnClickListener { if (mode == Mode.MENU) listener?.onFoodClick(food) }
        descriptionView.setOnClickListener {
            // The text counts as truncated when its last laid-out line is ellipsized, and then
            // maxLines is sent as the limit, otherwise 0. Before layout, layout is null and the
            // text counts as not truncated.
            val truncated = descriptionView.layout?.let { it.getEllipsisCount(it.lineCount - 1) > 0 } == true
            listener?.onDescriptionClick(food, descriptionView.lineCount, if (truncated) descriptionView.maxLines else 0)
        }
        plusView.setOnClickListener { onCounter(1) }
        minusView.setOnClickListener { onCounter(-1) }
        favoriteView.setOnClickListener {
            val food = food ?: return@setOnClickListener
            if (mode == Mode.MODIFIERS) {
                changeListener?.invoke(ButtonType.FAVOURITE)
                return@setOnClickListener
            }
            // With no listener, changed stays null and the heart does not flip.
            val changed = if (isFavorite) listener?.deleteFavorite(food.id) else listener?.onAddFavorite(food)
            if (changed == true) {
                isFavorite = !isFavorite
                showFavorite()
            }
        }
        macrosView.setOnClickListener { food?.let { listener?.onMacrosClick(it.chosenParameter) } }
    }

    fun applyMode(mode: Mode) {
        this.mode = mode
    }

    fun setChangeListener(listener: (ButtonType) -> Unit) {
        changeListener = listener
    }

    fun setNeedRedrawParametersListener(listener: () -> Unit) {
        redrawListener = listener
    }

    fun setSelectionEnabled(enabled: Boolean) {
        selectionEnabled = enabled
    }

    fun bind(food: Food, listener: FoodItemListener, isFavorite: Boolean, basket: Basket, position: Int) {
        this.listener = listener
        this.isFavorite = isFavorite
        this.basket = basket
        // Adds up the basket lines for the chosen parameter, leaving out free items. Lines with
        // counts 2 and 1 for parameter 7, plus a free one, give 3.
        val count = basket.items.filter { it.parameterId == food.chosenParameterId && !it.isFreeItem }.sumOf { it.count }
        // Written onto the food so other code reading the Food sees the same count.
        food.parameterCount = count
        show(food)
        val maxRows = SettingsPref.getMaxRowDescription()
        // A positive setting limits the lines, 0 hides the description, and a negative setting
        // shows every line.
        descriptionView.maxLines = if (maxRows > 0) maxRows else Int.MAX_VALUE
        descriptionView.visibility = if (maxRows == 0 || food.description.isNullOrEmpty()) GONE else VISIBLE
        countView.text = count.toString()
        // INVISIBLE rather than GONE keeps the plus button in place when the count drops to 0.
        minusView.visibility = if (count > 0) VISIBLE else INVISIBLE
        countView.visibility = minusView.visibility
        // Food that is only for information cannot be added, so it has no plus.
        plusView.visibility = if (food.isOnlyInforming) GONE else VISIBLE
    }

    fun showFood(food: Food, interactive: Boolean) {
        show(food)
        descriptionView.maxLines = Int.MAX_VALUE
        descriptionView.visibility = if (food.description.isNullOrEmpty()) GONE else VISIBLE
        // The counter starts at the food's modifierCount; minus always shows because onCounter
        // never lets the count drop below 1.
        countView.text = food.modifierCount.toString()
        minusView.visibility = VISIBLE
        countView.visibility = VISIBLE
        plusView.visibility = if (food.isOnlyInforming) GONE else VISIBLE
        // Overrides what show set: in MODIFIERS the favourite spot becomes an "i" button, shown
        // only when the parameter has macros, and its tap reaches changeListener as FAVOURITE.
        favoriteView.text = "i"
        favoriteView.visibility = if (food.chosenParameter.hasMacros()) VISIBLE else GONE
        macrosView.visibility = GONE
    }

    private fun show(food: Food) {
        this.food = food
        nameView.text = food.name
        descriptionView.text = food.description
        image.loadImage(food.image, false)
        image.visibility = if (food.image.isNullOrEmpty()) GONE else VISIBLE
        // The menu's old and new price: the offers SpecialOfferManager laid on the parameter to show as old cost.
        val line = CartItem(chosenParameter = food.chosenParameter)
        // Both prices come from a CartItem that holds only the chosen parameter.
        val cost = SumManager.getFullPrice(line)
        val price = SumManager.getMenuPrice(line, oldCostWithDiscount = true)
        oldPriceView.text = cost.menuPrice()
        // The old price shows only when the menu price is lower. Cost 300 and price 250 show both,
        // while equal prices show only the new one.
        oldPriceView.visibility = if (price < cost) VISIBLE else GONE
        priceView.text = price.menuPrice()
        macrosView.visibility = if (food.chosenParameter.hasMacros()) VISIBLE else GONE
        showFavorite()
        showParameters(food)
    }

    private fun showFavorite() {
        // A filled heart for a favourite, an outline heart otherwise.
        favoriteView.text = if (isFavorite) "\u2665" else "\u2661"
        favoriteView.visibility = VISIBLE
    }

    private fun showParameters(food: Food) {
        parametersView.removeAllViews()
        val parameters = food.parameters.orEmpty()
        // One parameter or none needs no chooser, so the row is hidden.
        parametersView.visibility = if (parameters.size > 1) VISIBLE else GONE
        if (parameters.size < 2) return
        parameters.forEachIndexed { index, parameter ->
            parametersView.addText(13f, 1f).apply {
                text = parameter.fullDescription
                gravity = Gravity.CENTER
                // The chosen parameter is drawn at full opacity and the others at half.
                isSelected = index == food.chosenParameterPosition
                alpha = if (isSelected) 1f else 0.5f
                setPadding(8, 8, 8, 8)
                // Parameter taps always work in MENU, and in MODIFIERS only while selection is
                // enabled.
                setOnClickListener { if (selectionEnabled || mode == Mode.MENU) selectParameter(food, index) }
            }
        }
    }

    private fun selectParameter(food: Food, index: Int) {
        // The choice is written onto the Food, so whatever holds this Food sees it.
        food.chosenParameterPosition = index
        if (mode == Mode.MODIFIERS) {
            // In MODIFIERS the owner is asked to redraw first and is then told the parameter
            // changed.
            redrawListener?.invoke()
            changeListener?.invoke(ButtonType.PARAMETER)
        } else {
            val listener = listener ?: return
            // In MENU, binding again recounts the basket for the new parameter and redraws prices
            // and the counter. Without a listener or basket, only the position on the Food
            // changes.
            bind(food, listener, isFavorite, basket ?: return, 0)
        }
    }

    private fun onCounter(delta: Int) {
        val food = food ?: return
        if (mode == Mode.MENU) {
            if (delta > 0) listener?.onPlusClick(food) else listener?.onMinusClick(food)
        } else {
            // The quantity never drops below 1: minus at 1 leaves it at 1 and still reports
            // COUNTER.
            food.modifierCount = (food.modifierCount + delta).coerceAtLeast(1)
            countView.text = food.modifierCount.toString()
            changeListener?.invoke(ButtonType.COUNTER)
        }
    }
}
