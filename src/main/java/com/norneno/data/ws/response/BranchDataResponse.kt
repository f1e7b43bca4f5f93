package com.norneno.data.ws.response

import com.google.gson.annotations.SerializedName
import com.norneno.data.dto.foods.CategoryFood
import com.norneno.data.dto.foods.CategoryModifiers
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.foods.Label
import com.norneno.data.dto.foods.MenuFood
import com.norneno.data.dto.settings.RegionalSettings
import com.norneno.data.dto.specialOffers.SpecialOffer

/** The menu of the chosen district or pickup point. */
class BranchDataResponse : BaseResponse() {
    /**
     * The JSON key is "items", and the list is read only through getItems.
     */
    @SerializedName("items")
    private var foods: List<Food>? = null
    var categories: List<CategoryFood>? = null
    /** Modifier groups, referenced by FoodParameter.modifiersGroupsId. */
    var modifiers: List<CategoryModifiers>? = null
    var labels: List<Label>? = null
    var specialOffers: List<SpecialOffer>? = null
    var regionalSettings: RegionalSettings? = null

    @Transient
    var isCache: Boolean = false
    /** Categories with their foods, built by BranchUseCase. */
    @Transient
    var menuFood: MenuFood? = null

    fun getItems(): List<Food>? = foods
}
