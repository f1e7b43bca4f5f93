/*
 * The side-menu and bottom-menu layouts, each with a hint string resource.
 */
package com.norneno.data.dto.settings

import androidx.annotation.StringRes
import ru.NorneNo.EssentukiShawerma.R

enum class Template(@StringRes val hintRes: Int) {
    SIDE_MENU(R.string.template_side_menu),
    MENU_BOTTOM(R.string.template_menu_bottom),
}
