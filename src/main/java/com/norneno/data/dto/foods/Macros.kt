/*
 * Holds nutrition values and weight, each optional. hasMacros is true once any of the four
 * nutrients is set; weight doesn't count.
 */
package com.norneno.data.dto.foods

import java.io.Serializable

/** Energy data per serving; shown by HeaderMacrosView. */
open class Macros : Serializable {
    var calories: Double? = null
    var proteins: Double? = null
    var fats: Double? = null
    var carbohydrates: Double? = null
    var weight: String? = null

    fun hasMacros() = listOf(calories, proteins, fats, carbohydrates).any { it != null }
}
