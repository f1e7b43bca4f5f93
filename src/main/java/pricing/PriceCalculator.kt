/*
 * Works out a food's price, and its summed nutrition values, from the chosen parameter plus the
 * chosen modifiers of every category.
 */
package pricing

import com.norneno.data.dto.foods.CategoryModifiers
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.foods.Macros

/** Energy of one serving with its chosen modifiers. */
class EnergyValue : Macros() {
    fun ifMacros() = hasMacros()
}

object PriceCalculator {

    /**
     * The chosen parameter's cost plus the chosen modifiers, for [Food.modifierCount] units;
     * without the modifiers multiplier the modifiers are paid once.
     */
    fun calculate(food: Food, modifiers: List<CategoryModifiers>): Double {
        val count = food.modifierCount
        // Null modifier lists and null entries are dropped; each modifier adds cost times its own
        // count.
        val modifiersCost = modifiers.flatMap { it.modifiers.orEmpty() }.filterNotNull().sumOf { it.cost * it.count }
        // A missing cartSettings or multiplier counts as true; only an explicit false turns it
        // off.
        val multiplier = food.cartSettings?.modifiersMultiplier != false
        // For a cost of 100, a count of 2 and modifiers worth 30, this gives 260, or 230 without
        // the multiplier.
        return food.chosenParameter.cost * count + modifiersCost * (if (multiplier) count else 1)
    }

    fun getEnergyValue(food: Food, items: List<CategoryModifiers>?): EnergyValue {
        val parts = listOf<Pair<Macros, Int>>(food.chosenParameter to 1) +
            items.orEmpty().flatMap { it.modifiers.orEmpty() }.filterNotNull().filter { it.count > 0 }.map { it to it.count }
        // Null when no part has this value, so an unknown total stays null instead of becoming 0.
        fun sum(value: (Macros) -> Double?): Double? =
            parts.mapNotNull { (macros, count) -> value(macros)?.times(count) }.takeIf { it.isNotEmpty() }?.sum()
        return EnergyValue().apply {
            calories = sum { it.calories }
            proteins = sum { it.proteins }
            fats = sum { it.fats }
            carbohydrates = sum { it.carbohydrates }
            // The weight is the chosen parameter's alone; modifiers add none.
            weight = food.chosenParameter.weight
        }
    }
}
