/*
 * Draws category rows of the expandable menu as joined cards. The row's position type chooses the
 * shadow edge and the divider visibility, so consecutive rows read as one card.
 */
package app.categories.adapter

import android.view.View
import app.bottomdialog.setVisible
import app.position.PositionType
import app.shadow.ShadowType
import com.norneno.data.dto.foods.CategoryFood

/** A top category row; an open one joins the rows below it, the last row keeps bottom spacing. */
class CategoryViewHolder(view: View) : BaseCategoryViewHolder(view) {
    override fun populate(categoryFood: CategoryFood, diffPositionType: PositionType, highlighted: Boolean) {
        nameView.text = categoryFood.name
        super.populate(categoryFood, diffPositionType, highlighted)
        // The adapter gives an open top category FIRST and a closed one SINGLE, so FIRST means
        // open here.
        val open = diffPositionType == PositionType.FIRST
        // An open row shows only its top shadow, so its card continues into the rows below.
        setShadowType(if (open) ShadowType.TOP else ShadowType.ALL)
        topDivider.setVisible(false)
        bottomDivider.setVisible(open)
        // Bottom spacing is added only for a highlighted row and reset to 0 otherwise, because
        // holders are reused.
        itemView.setPadding(0, 0, 0, if (highlighted) spacing else 0)
    }
}

/** A sub-category row inside an open top category. */
class ChildCategoryViewHolder(view: View) : BaseCategoryViewHolder(view) {
    override fun populate(categoryFood: CategoryFood, diffPositionType: PositionType, highlighted: Boolean) {
        nameView.text = categoryFood.name
        super.populate(categoryFood, diffPositionType, highlighted)
        // Only the last child closes the card with a bottom shadow; every other child draws the
        // middle part.
        setShadowType(if (diffPositionType == PositionType.LAST) ShadowType.BOTTOM else ShadowType.MIDDLE)
        topDivider.setVisible(false)
        // Dividers separate children but none is drawn under the last one.
        bottomDivider.setVisible(diffPositionType != PositionType.LAST)
    }
}
