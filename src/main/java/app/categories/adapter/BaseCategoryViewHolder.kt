/*
 * Base row for a category list whose look follows the inherited isActive state. populate records
 * whether the category is custom and repaints, and refreshColors repaints on demand. Active rows
 * get the selected text and arrow color, a rotated arrow and the accent fill, while inactive rows
 * get the background fill.
 */
package app.categories.adapter

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.TextView
import app.bottomdialog.getAccentColor
import app.bottomdialog.getAttrColor
import app.bottomdialog.getDimenPx
import app.position.PositionType
import app.shadow.ShadowType
import app.viewholder.ToggleViewHolder
import com.norneno.data.dto.foods.CategoryFood
import com.norneno.presentation.base.view.ArrowView
import com.norneno.presentation.base.view.shadowRoundedView.ShadowRoundedView
import ru.NorneNo.EssentukiShawerma.R

abstract class BaseCategoryViewHolder(view: View) : ToggleViewHolder(view) {
	protected val mainGroup: ShadowRoundedView = itemView.findViewById(R.id.category_main_group)
	protected val topDivider: View = itemView.findViewById(R.id.category_top_divider)
	protected val bottomDivider: View = itemView.findViewById(R.id.category_bot_divider)
	private val group: View = itemView.findViewById(R.id.category_group)
	protected val nameView: TextView = itemView.findViewById(R.id.category_name)
	private val arrowView: ArrowView = itemView.findViewById(R.id.category_arrow)

	protected val spacing: Int = view.context.getDimenPx(R.dimen.spacing_big)
	private val selectedColor: Int = view.context.getAttrColor(R.attr.colorButtonText)
	private val backgroundColor: Int = view.context.getAttrColor(R.attr.colorBackground)

	private var custom = false

	init {
		setupGroup(group)
	}

	/**
	 * diffPositionType and highlighted are not read here. custom has to be set before
	 * updateColors, because the default text color depends on it.
	 */
	open fun populate(categoryFood: CategoryFood, diffPositionType: PositionType, highlighted: Boolean = false) {
		custom = categoryFood.isCustom

		updateColors()

		mainGroup.isSelected = isActive
	}

	override fun refreshColors() {
		updateColors()
	}

	private fun updateColors() {
		nameView.setTextColor(if (isActive) selectedColor else defaultTextColor())
		// MULTIPLY tints the arrow by the same color the name text gets.
		arrowView.setColorFilter(PorterDuffColorFilter(if (isActive) selectedColor else defaultTextColor(), PorterDuff.Mode.MULTIPLY))
		arrowView.setRotationArrow(isActive)
		mainGroup.setFillColor(if (isActive) itemView.context.getAccentColor() else backgroundColor)
	}

	/**
	 * Custom categories keep the accent color even when inactive, which sets them apart from
	 * regular rows.
	 */
	private fun defaultTextColor(): Int {
		return if (custom) itemView.context.getAccentColor() else itemView.context.getAttrColor(R.attr.colorMainText)
	}

	protected fun setShadowType(shadowType: ShadowType) {
		mainGroup.setShadowType(shadowType)
	}
}
