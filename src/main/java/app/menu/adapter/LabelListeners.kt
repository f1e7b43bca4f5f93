/*
 * Adapts label-view click callbacks to the adapters' static click handlers, passing along the
 * adapter each listener was made for.
 */
package app.menu.adapter

import com.norneno.data.dto.foods.Label
import com.norneno.data.dto.foods.LightCategoryFood
import com.norneno.presentation.feature.menu.view.CategoryLabelItemView
import com.norneno.presentation.feature.menu.view.LabelItemView

class LabelListener(private val adapter: LabelAdapter) : LabelItemView.LabelClickListener {
    /**
     * The label may be null; it is passed on unchanged.
     */
    override fun onLabelClick(label: Label?) = LabelAdapter.onLabelClick(adapter, label)
}

class CategoryLabelListener(private val adapter: CategoryLabelAdapter) : CategoryLabelItemView.CategoryClickListener {
    /**
     * The category may be null and is passed on unchanged.
     */
    override fun onCategoryClick(category: LightCategoryFood?) = CategoryLabelAdapter.onLabelClick(adapter, category)
}
