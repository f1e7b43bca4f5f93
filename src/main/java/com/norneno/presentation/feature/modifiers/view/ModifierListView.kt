/*
 * A row for one modifier of a food, with a thin divider under it. setModifier binds the data and
 * wires the clicks. The plus and minus buttons and the row tap call the ModifierActionListener
 * with a callback that reaches the ModifierNotifyListener when it runs, so that listener may be
 * set before or after binding. Unlimited groups get a counter with plus and minus, while other
 * groups turn the whole row into a toggle with a mark. applyInformingState must follow
 * setModifier, which resets the enabled flag and button visibility.
 */
package com.norneno.presentation.feature.modifiers.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.modifiers.list.ModifierNotifyListener
import app.position.ModifierPosition
import com.norneno.data.dto.foods.CategoryModifiers
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.foods.Modifier
import com.norneno.data.dto.foods.SelectType
import com.norneno.presentation.feature.menu.view.menuPrice

/**
 * A modifier row: name and price, and a counter for unlimited groups or a check mark for
 * one-unit groups.
 */
open class ModifierListView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface ModifierActionListener {
        fun onModifierSelected(modifier: Modifier)
        fun onModifierAdded(parameter: CategoryModifiers, modifier: Modifier, onCountChange: () -> Unit)
        fun onModifierRemoved(modifier: Modifier, onCountChange: () -> Unit)
    }

    val divider = View(context)
    private val nameView = TextView(context)
    private val priceView = TextView(context)
    private val minusView = TextView(context)
    protected val countView = TextView(context)
    private val plusView = TextView(context)
    private var notifyListener: ModifierNotifyListener? = null
    /**
     * False for informing-only foods or after applyInformingState; every add and remove click
     * checks it.
     */
    private var enabledActions = true
    protected var modifier: Modifier? = null
    protected var category: CategoryModifiers? = null

    init {
        orientation = VERTICAL
        val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        val pad = (12 * resources.displayMetrics.density).toInt()
        row.setPadding(pad, pad, pad, pad)
        row.addView(nameView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        listOf(priceView, minusView, countView, plusView).forEach {
            it.setPadding(pad, 0, 0, 0)
            row.addView(it)
        }
        minusView.text = "\u2212"
        plusView.text = "+"
        addView(row)
        divider.setBackgroundColor(0x1F000000)
        // A divider one pixel high across the full width.
        addView(divider, LayoutParams(LayoutParams.MATCH_PARENT, 1))
    }

    fun setNotifyListener(listener: ModifierNotifyListener) {
        notifyListener = listener
    }

    fun setModifier(food: Food, category: CategoryModifiers, modifier: Modifier, listener: ModifierActionListener) {
        this.modifier = modifier
        this.category = category
        enabledActions = !food.isOnlyInforming
        nameView.text = modifier.name
        // A positive cost shows with a plus sign, and a free modifier shows no price.
        priceView.text = if (modifier.cost > 0) "+" + modifier.cost.menuPrice() else ""
        // The trailing Unit keeps the callback typed () -> Unit.
        val onCountChange = { notifyListener?.onChanged(); Unit }
        // Only ALL_UNLIMITED and ONE_UNLIMITED count up; every other select type toggles.
        val unlimited = category.selectType == SelectType.ALL_UNLIMITED || category.selectType == SelectType.ONE_UNLIMITED
        // A long press reports the modifier even when actions are disabled.
        setOnLongClickListener { listener.onModifierSelected(modifier); true }
        plusView.setOnClickListener { if (enabledActions) listener.onModifierAdded(category, modifier, onCountChange) }
        minusView.setOnClickListener { if (enabledActions) listener.onModifierRemoved(modifier, onCountChange) }
        val toggle = View.OnClickListener {
            if (!enabledActions) return@OnClickListener
            // The row tap removes a chosen modifier and adds one that is not chosen.
            if (modifier.count > 0) listener.onModifierRemoved(modifier, onCountChange)
            else listener.onModifierAdded(category, modifier, onCountChange)
        }
        // Unlimited rows are not clickable as a whole; only their buttons act.
        setOnClickListener(if (unlimited) null else toggle)
        isClickable = !unlimited
        minusView.visibility = if (unlimited && modifier.count > 0) VISIBLE else GONE
        plusView.visibility = if (unlimited) VISIBLE else GONE
        // Unlimited rows show the count and are blank at zero, so a count of 3 shows "3". Other
        // rows show a check when chosen and an empty circle when not.
        countView.text = if (unlimited) modifier.count.takeIf { it > 0 }?.toString().orEmpty() else if (modifier.count > 0) "\u2713" else "\u25CB"
        // The selected state follows whether the count is above zero.
        isSelected = modifier.count > 0
    }

    /** Editing a basket line: the row stands out as changeable. */
    fun applyInteractiveState() {
        alpha = 1f
    }

    /** An informing-only food: modifiers are shown but cannot be chosen. */
    fun applyInformingState() {
        // Hides both buttons; the row tap listener stays, but the cleared flag stops it.
        enabledActions = false
        alpha = 0.6f
        plusView.visibility = GONE
        minusView.visibility = GONE
    }

    /**
     * Adds 8dp above a FIRST or ALONE row and below a LAST or ALONE row, so a group reads as one
     * padded block and middle rows get none.
     */
    fun applyPosition(position: ModifierPosition) {
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(0, if (position == ModifierPosition.FIRST || position == ModifierPosition.ALONE) pad else 0, 0,
            if (position == ModifierPosition.LAST || position == ModifierPosition.ALONE) pad else 0)
    }
}

/** A row of a one-of-one group: a radio mark; a required single option is always chosen. */
class TypeOneModifierItemView(context: Context, attrs: AttributeSet? = null) : ModifierListView(context, attrs) {
    /**
     * Reads the modifier bound by setModifier, so it must come after it. A required single option
     * loses its tap listener and cannot be unchosen. The mark is a filled circle when the count is
     * above zero.
     */
    fun setOnlyOneRequired(onlyOneRequired: Boolean) {
        if (onlyOneRequired) setOnClickListener(null)
        countView.text = if (modifier?.count ?: 0 > 0) "\u25C9" else "\u25CB"
    }
}
