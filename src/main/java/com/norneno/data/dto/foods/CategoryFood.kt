/*
 * A menu category that is both a group and a child entry. Fields marked @Transient are skipped by
 * Java serialization and by Gson, so foods, children and isCustom must be filled again after a
 * category is read back.
 */
package com.norneno.data.dto.foods

import app.entries.CategoryChildEntry
import app.entries.CategoryGroupEntry
import java.io.Serializable

class CategoryFood : CategoryGroupEntry, CategoryChildEntry, Serializable {
    var id: Int = 0
    var parentId: Int? = null
    var name: String = ""
    var image: String? = null
    /** Set on categories the app builds itself, such as favourites. */
    @Transient
    var isCustom: Boolean = false
    @Transient
    var foods: List<Food> = emptyList()
    @Transient
    var children: List<CategoryFood> = emptyList()
}

data class LightCategoryFood(val id: Int, val name: String)

class MenuFood(val categories: List<CategoryFood>)

data class Label(val id: Int = 0, val name: String = "", val color: String? = null)

data class DaysOfWeek(val days: List<String> = emptyList()) : Serializable
