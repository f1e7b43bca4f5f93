package com.norneno.data.dto.leftmenu

import androidx.annotation.DrawableRes

/** One entry of the side menu, the bottom bar or the "more" list. */
data class MenuItem(
    val type: MenuTypeItem,
    val title: String,
    @DrawableRes val iconResId: Int,
    val bold: Boolean = false
)
