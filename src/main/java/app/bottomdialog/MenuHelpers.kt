package app.bottomdialog

import android.content.Context
import android.view.View
import com.norneno.data.dto.ActivityField
import com.norneno.data.pref.SettingsPref

/** Quick add: foods without modifiers go to the basket straight from the menu (catalog setting). */
fun isQuickAddEnabled(context: Context): Boolean = SettingsPref.themeSettings?.catalog?.quickAdd == true

/** A price as sent to analytics, rounded to kopecks. */
fun Double.parsePrice(): Double = PriceFormatter.roundPrice(this)

/** Function forms of View.show() / View.hide(). */
fun show(view: View) = view.show()

fun hide(view: View) = view.hide()

/**
 * Delegates to ActivityField's own extension of the same name.
 */
fun getModifierTitleResId(field: ActivityField): Int = field.getModifierTitleResId()
