package com.norneno.domain.managers.menu

import com.norneno.data.dto.foods.CategoryModifiers
import com.norneno.data.dto.foods.Food

/** Gives every food parameter its own copies of the branch modifier groups it names. */
class MapperModifiersInFood {

    /**
     * When ids repeat, the last group wins.
     */
    fun getGroupModifier(modifiers: List<CategoryModifiers>): Map<Int, CategoryModifiers> =
        modifiers.associateBy { it.id }

    fun map(food: Food, modifiers: List<CategoryModifiers>, groupModifier: Map<Int, CategoryModifiers>) {
        // With no branch groups, the parameters keep the groups they already have.
        if (modifiers.isEmpty()) return
        // Unknown group ids are skipped, and the order of modifiersGroupsId is kept.
        food.parameters?.forEach { parameter ->
            parameter.categoryModifiers = parameter.modifiersGroupsId.orEmpty().mapNotNull { groupModifier[it]?.clone() }
        }
    }
}
