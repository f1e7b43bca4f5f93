/*
 * Enforces how many options of a modifier group may be chosen, changing Modifier.count in place
 * and reporting refusals or hints as localized messages. addModifier branches on the group's
 * select type and checks maxCount before each increment. On a change it calls onCountChange so the
 * caller can refresh. The one-kind hint is shown once, until setOneUnlimitedShowed resets it.
 */
package com.norneno.domain.managers

import app.bottomdialog.ResourceUtils
import com.norneno.data.dto.foods.CategoryModifiers
import com.norneno.data.dto.foods.Modifier
import com.norneno.data.dto.foods.SelectType
import ru.NorneNo.EssentukiShawerma.R

/** The choice rules of modifier groups: select type, minimum and maximum count. */
object ModifiersManager {

    /**
     * Held by the singleton, so it is shared across all groups and calls; once true, the one-kind
     * hint is no longer returned.
     */
    private var oneUnlimitedShowed = false

    fun setOneUnlimitedShowed(showed: Boolean) {
        oneUnlimitedShowed = showed
    }

    /** Chooses the only option of each required one-of-one group that has nothing chosen. */
    fun applyOneOneRequiredModifiers(categories: List<CategoryModifiers>) {
        categories.filter { it.isOnlyOneRequired && it.selectedCount == 0 }.forEach { it.modifiers?.firstOrNull()?.count = 1 }
    }

    /** The first group with fewer chosen than its minimum gives the message; null when all pass. */
    fun checkModifiers(categories: List<CategoryModifiers>): String? {
        // Groups are checked in list order, so only the first failing group is reported.
        val category = categories.firstOrNull { it.selectedCount < it.minCount } ?: return null
        return ResourceUtils.getString(R.string.modifiers_error_minimum).format(category.minCount, category.name)
    }

    /** Adds one unit of [modifier] within the group's rules; a refusal or hint message, or null. */
    fun addModifier(category: CategoryModifiers, modifier: Modifier, onCountChange: () -> Unit): String? {
        // Compared by identity, and only options with a positive count are kept, so these are the
        // other options currently chosen.
        val others = category.modifiers.orEmpty().filterNotNull().filter { it !== modifier && it.count > 0 }
        when (category.selectType) {
            SelectType.ONE_ONE -> {
                // Tapping the option that is already chosen changes nothing and fires no
                // onCountChange.
                if (modifier.count > 0) return null
                others.forEach { it.count = 0 }
                modifier.count = 1
            }
            SelectType.ONE_UNLIMITED -> {
                // Picking a second kind switches over, for example {A:3} plus B gives {A:0, B:1};
                // the maximum is not checked on this path.
                if (others.isNotEmpty()) {
                    others.forEach { it.count = 0 }
                    modifier.count = 1
                    onCountChange()
                    if (!oneUnlimitedShowed) {
                        oneUnlimitedShowed = true
                        return ResourceUtils.getString(R.string.modifiers_only_one_kind).format(category.name)
                    }
                    return null
                }
                // With maxCount 2 and two already chosen, the message is returned and the count
                // stays unchanged.
                if (isMaxReached(category)) return maxMessage(category)
                modifier.count++
            }
            SelectType.ALL_ONE -> {
                if (modifier.count > 0) return null
                if (isMaxReached(category)) return maxMessage(category)
                modifier.count = 1
            }
            SelectType.ALL_UNLIMITED -> {
                if (isMaxReached(category)) return maxMessage(category)
                modifier.count++
            }
        }
        onCountChange()
        return null
    }

    fun removeModifier(modifier: Modifier, onCountChange: () -> Unit) {
        // The count never goes below zero; removing from zero reports nothing.
        if (modifier.count <= 0) return
        modifier.count--
        onCountChange()
    }

    /**
     * A maxCount of zero or less means no upper limit.
     */
    private fun isMaxReached(category: CategoryModifiers) = category.maxCount > 0 && category.selectedCount >= category.maxCount

    private fun maxMessage(category: CategoryModifiers) =
        ResourceUtils.getString(R.string.modifiers_error_maximum).format(category.maxCount, category.name)
}
