package com.norneno.domain.managers

import android.content.Context
import app.bottomdialog.getSideMenuIconResId
import app.bottomdialog.getString
import app.bottomdialog.getTitleMenuResId
import com.norneno.data.dto.leftmenu.MenuItem
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import ru.NorneNo.EssentukiShawerma.R

/** The entries of the side menu and of the bottom menu with its "more" list. */
object LeftMenuBuilder {

    /** The sections the bottom bar shows as tabs; the "more" tab lists the others. */
    val bottomSections = listOf(MenuTypeItem.MENU, MenuTypeItem.SALE, MenuTypeItem.BASKET, MenuTypeItem.PROFILE)

    /**
     * The app's sections in menu order; with [isAdditional] the bottom menu's "more" list instead:
     * the logo header, the sections that have no tab, the social networks.
     */
    fun build(context: Context?, isAdditional: Boolean): List<MenuItem> {
        // Boldness follows the menu style in use: the bottom bar's setting or the side menu's.
        val bold = if (SettingsPref.isBottomMenuType) SettingsPref.isBottomMenuBold else SettingsPref.isBoldTextIconsInSideMenu
        // The title and icon of the menu section depend on the activity field.
        val field = SettingsPref.activityField
        fun item(type: MenuTypeItem, title: Int, icon: Int) = MenuItem(type, title.getString(), icon, bold)
        // listOfNotNull drops only the phone entry. That entry appears only when the current
        // branch has a phone number.
        val items = listOfNotNull(
            item(MenuTypeItem.MENU, field.getTitleMenuResId(), field.getSideMenuIconResId(bold)),
            item(MenuTypeItem.SALE, R.string.title_sales, R.drawable.side_sale),
            item(MenuTypeItem.BASKET, R.string.title_basket, R.drawable.side_basket),
            item(MenuTypeItem.ORDER_HISTORY, R.string.title_order_history, R.drawable.side_history),
            item(MenuTypeItem.PROFILE, R.string.title_profile, R.drawable.side_profile),
            item(MenuTypeItem.REVIEWS, R.string.title_reviews_all, R.drawable.side_reviews),
            item(MenuTypeItem.NOTIFICATIONS, R.string.title_notifications, R.drawable.side_notifications),
            item(MenuTypeItem.CHAT, R.string.support_chat, R.drawable.side_chat),
            item(MenuTypeItem.VACANCIES, R.string.vacancies, R.drawable.side_vacancies),
            item(MenuTypeItem.ABOUT, R.string.title_about, R.drawable.side_about),
            LocationPref.baseBranch()?.phone?.let { item(MenuTypeItem.PHONE, R.string.title_call_us, R.drawable.side_call) }
        )
        // The side menu keeps every section, including the ones that have a tab.
        if (!isAdditional) return items
        // Header and socials have an empty title and icon 0. The header comes first and the
        // socials come last.
        return listOf(MenuItem(MenuTypeItem.HEADER, "", 0)) +
            items.filter { it.type !in bottomSections } +
            MenuItem(MenuTypeItem.SOCIALS, "", 0)
    }
}
