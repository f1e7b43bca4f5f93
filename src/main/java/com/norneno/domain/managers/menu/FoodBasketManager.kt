package com.norneno.domain.managers.menu

import com.google.gson.Gson
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.foods.FoodParameter
import com.norneno.data.dto.history.CartOrderItem
import com.norneno.data.ws.response.BranchDataResponse

object FoodBasketManager {

    /**
     * A copy of the menu food that sells the cart item's parameter, with the branch modifier groups
     * mapped onto it when [withModifiers] is set; null when the menu no longer has it.
     */
    fun getFoodFromCartItem(cartItem: CartItem?, data: BranchDataResponse?, withModifiers: Boolean): Food? {
        // A null cart item gives null.
        cartItem ?: return null
        val food = data?.getItems()?.firstOrNull { food ->
            food.parameters?.any { it.parameterId == cartItem.parameterId } == true
        } ?: return null
        val gson = Gson()
        // A round trip through JSON yields a new object, so the position and modifier counts set
        // below leave the menu's food untouched.
        val copy = gson.fromJson(gson.toJson(food), Food::class.java)
        // This holds because the food was found by one of its parameters, so the list exists and
        // the index is found.
        copy.chosenParameterPosition = copy.parameters!!.indexOfFirst { it.parameterId == cartItem.parameterId }
        val modifiers = data.modifiers
        // Without branch modifiers, the copy keeps the groups the menu food had.
        if (withModifiers && modifiers != null) {
            val mapper = MapperModifiersInFood()
            mapper.map(copy, modifiers, mapper.getGroupModifier(modifiers))
        }
        return copy
    }

    /**
     * Basket lines for the lines of a past order that the menu still sells, with their modifiers chosen
     * again; the parameter ids of the other lines are added to [idsMissing].
     */
    fun getFoodsFromCartOrder(cartOrder: List<CartOrderItem>?, idsMissing: MutableList<String>, data: BranchDataResponse): List<CartItem> =
        cartOrder.orEmpty().mapNotNull { line ->
            val probe = CartItem(chosenParameter = FoodParameter().apply { parameterId = line.parameterId })
            // A bare item carrying only the parameter id is enough for the lookup.
            val food = getFoodFromCartItem(probe, data, true)
            if (food == null) {
                idsMissing += line.parameterId.toString()
                return@mapNotNull null
            }
            // Counts are taken from the past order by modifier id. Modifiers the order did not
            // have are set to 0.
            food.chosenParameter.categoryModifiers.flatMap { it.modifiers.orEmpty() }.filterNotNull()
                .forEach { modifier -> modifier.count = line.modifiers?.firstOrNull { it.id == modifier.id }?.count ?: 0 }
            // The line keeps the count from the past order.
            CartItem(food, food.chosenParameter, line.count)
        }
}
