/*
 * run changes the passed categories in place, filling their foods and children, then prunes empty
 * branches and picks the roots. The returned MenuFood holds those same category objects.
 */
package com.norneno.domain.managers.menu

import app.bottomdialog.ResourceUtils
import com.norneno.data.dto.foods.CategoryFood
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.foods.MenuFood
import ru.NorneNo.EssentukiShawerma.R

/**
 * Builds the menu tree: top categories with their sub-categories and foods, a favourites category
 * first, and with a label chosen only the foods carrying it. Empty categories are left out.
 */
class ReformatFoodsInCategoriesManager {

    fun run(items: List<Food>, categories: List<CategoryFood>, favorites: List<Int>, labelId: Int? = null): MenuFood {
        // When a label is chosen, foods with no labels are dropped.
        val foods = if (labelId == null) items else items.filter { it.labels?.contains(labelId) == true }
        val ids = categories.map { it.id }.toSet()
        categories.forEach { category ->
            category.foods = foods.filter { it.categoryId == category.id }
            // Excluding the category itself keeps one that names itself as parent out of its own
            // children.
            category.children = categories.filter { it.parentId == category.id && it.id != category.id }
        }
        // Runs only after every category has its children, so the emptiness test sees the whole
        // subtree.
        categories.forEach { category -> category.children = category.children.filter { !it.isEmpty() } }
        // A category whose parent id is not in the list counts as top-level; for example, parentId
        // 7 with no category 7.
        val result = categories.filter { (it.parentId == null || it.parentId !in ids) && !it.isEmpty() }.toMutableList()

        // Follows the order of favorites, not the menu order; ids missing from the filtered foods
        // are skipped.
        val favoriteFoods = favorites.mapNotNull { id -> foods.firstOrNull { it.id == id } }
        if (favoriteFoods.isNotEmpty()) {
            result.add(0, CategoryFood().apply {
                id = FAVORITES_ID
                name = ResourceUtils.getString(R.string.menu_favorites)
                isCustom = true
                this.foods = favoriteFoods
            })
        }
        return MenuFood(result)
    }

    private fun CategoryFood.isEmpty(): Boolean = foods.isEmpty() && children.all { it.isEmpty() }

    companion object {
        /**
         * Id of the favourites category added in front of the result.
         */
        const val FAVORITES_ID = -1
    }
}
