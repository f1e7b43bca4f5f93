/*
 * Shows a title and up to five lines of weight and nutrition values for a Macros object, in a
 * vertical layout with 16dp padding. show sets the title and then calls showMacros, which can also
 * be called alone to change the values and keep the title.
 */
package com.norneno.presentation.feature.modifiers.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.norneno.data.dto.foods.Macros
import com.norneno.data.dto.foods.Modifier
import ru.NorneNo.EssentukiShawerma.R
import java.util.Locale

/** Energy, proteins, fats and carbohydrates of a food or modifier. */
class HeaderMacrosView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val titleView = TextView(context)
    private val valuesView = TextView(context)

    init {
        orientation = VERTICAL
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        titleView.textSize = 16f
        addView(titleView)
        addView(valuesView)
    }

    fun show(macros: Macros, isModifier: Boolean) {
        // A modifier's name is used only when isModifier is true and the object is a Modifier with
        // a name; otherwise the energy value title is used.
        titleView.text = (macros as? Modifier)?.name?.takeIf { isModifier } ?: context.getString(R.string.modifier_energy_value_title)
        showMacros(macros)
    }

    fun showMacros(energy: Macros) {
        // Null values give no line; others get one decimal with a dot, so proteins of 12.345 read
        // as the label, a colon and "12.3".
        fun line(res: Int, value: Double?) = value?.let { context.getString(res) + ": " + String.format(Locale.US, "%.1f", it) }
        // The weight text comes first as given, and null entries are dropped before joining with
        // line breaks.
        valuesView.text = listOfNotNull(
            energy.weight,
            line(R.string.macros_calories, energy.calories),
            line(R.string.macros_proteins, energy.proteins),
            line(R.string.macros_fats, energy.fats),
            line(R.string.macros_carbohydrates, energy.carbohydrates)
        ).joinToString("\n")
    }

    companion object {
        fun create(context: Context) = HeaderMacrosView(context)
    }
}
