/*
 * Maps each ActivityField constant to the strings and resource ids the UI shows for that business
 * type, through one extension function per UI element. Each function is an exhaustive when over
 * FOOD_AND_DRINK, FLOWERS and OTHER, so adding a constant to the enum makes every function here
 * fail to compile until it gets a branch. Texts are resolved right away through ResourceUtils,
 * while the Int functions return raw resource ids for the caller to resolve.
 */
package app.bottomdialog

import com.norneno.data.dto.ActivityField
import com.norneno.data.dto.ActivityField.FLOWERS
import com.norneno.data.dto.ActivityField.FOOD_AND_DRINK
import com.norneno.data.dto.ActivityField.OTHER

import ru.NorneNo.EssentukiShawerma.R

fun ActivityField.getDeveloperAppType(): String = when (this) {
    FOOD_AND_DRINK -> ResourceUtils.getString(R.string.developer_app_type_food)
    FLOWERS        -> ResourceUtils.getString(R.string.developer_app_flowers)
    OTHER          -> ResourceUtils.getString(R.string.developer_app_other)
}

/**
 * FLOWERS and OTHER share the catalog title, so only the food type is labelled as a menu.
 */
fun ActivityField.getTitleMenuResId(): Int = when(this) {
    FOOD_AND_DRINK -> R.string.title_menu
    FLOWERS, OTHER -> R.string.title_catalog
}

/**
 * isBold only picks between the two drawable variants of the same icon; the field alone picks the
 * icon family.
 */
fun ActivityField.getSideMenuIconResId(isBold: Boolean): Int {
    return when (this) {
        FOOD_AND_DRINK -> if (isBold) R.drawable.side_menu_bold else R.drawable.side_menu
        FLOWERS        -> if (isBold) R.drawable.side_flower_bold else R.drawable.side_flower
        OTHER          -> if (isBold) R.drawable.side_catalog_bold else R.drawable.side_catalog
    }
}

/**
 * The count is passed twice, first as the quantity that chooses the plural form and then as the
 * format argument, so for count 3 the text is both chosen for 3 and shows 3.
 */
fun ActivityField.getModifiersText(count: Int): String {
    return when (this) {
        FOOD_AND_DRINK -> ResourceUtils.getQuantityString(R.string.plurals_food_and_drink_modifiers_few, count, count)
        FLOWERS        -> ResourceUtils.getQuantityString(R.string.plurals_flowers_modifiers_few, count, count)
        OTHER          -> ResourceUtils.getQuantityString(R.string.plurals_other_modifiers_few, count, count)
    }
}

fun ActivityField.getModifierTitleResId(): Int {
    return when (this) {
        FOOD_AND_DRINK -> R.string.title_modifier_food_and_drink
        FLOWERS        -> R.string.title_modifier_flower
        OTHER          -> R.string.title_modifier_other
    }
}

fun ActivityField.getFilledIconResId(): Int = when (this) {
    FOOD_AND_DRINK -> R.drawable.ic_filled_food_and_drink
    FLOWERS        -> R.drawable.ic_filled_flower
    OTHER          -> R.drawable.ic_filled_other
}

fun ActivityField.getNotificationIconResId(): Int = when (this) {
    FOOD_AND_DRINK -> R.drawable.ic_push_cutlery_notification
    FLOWERS        -> R.drawable.ic_push_flover_notification
    OTHER          -> R.drawable.ic_push_notification
}
