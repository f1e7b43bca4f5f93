/*
 * Builds MainActivity's navigation from SettingsPref: either drawer rows in sideList or
 * equal-width tabs in bottomBar, one or the other, with the drawer locked closed under the bottom
 * template. build clears every view and the tabs map, then replays the remembered selection and
 * basket sum, so a rebuild after a settings change keeps both. select colours only bottom tabs,
 * and showBasket writes the sum to the side row or to the basket tab. Every tap goes back to
 * MainActivity.openMenuItem with clearStack set to true.
 */
package com.norneno.presentation.feature.main.activity

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.core.widget.TextViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.bottomdialog.ColorAttributes
import app.bottomdialog.ColorUtils
import app.bottomdialog.getString
import app.bottomdialog.setTextAppearanceCompat
import app.bottomdialog.setVisible
import app.leftmenu.SocialNetworksViewHolder
import app.options.NavigationDialogs
import app.ui.binding.HeaderLeftMenuBinding
import app.ui.binding.ListItemLeftMenuBinding
import app.ui.binding.ListItemSocialsBinding
import com.norneno.data.dto.leftmenu.MenuItem
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.managers.LeftMenuBuilder
import ru.NorneNo.EssentukiShawerma.R

/** MainActivity's side menu (a drawer) or bottom bar, as the template setting picks. */
class MainMenu(private val activity: MainActivity) {

    /**
     * These views are looked up in the activity's content view, so the menu must be created after
     * setContentView.
     */
    private val drawer: DrawerLayout = activity.findViewById(R.id.mainDrawer)
    private val sideList: LinearLayout = activity.findViewById(R.id.mainSideMenuList)
    private val bottomBar: LinearLayout = activity.findViewById(R.id.mainBottomMenu)
    /**
     * Filled only by buildBottom; under the side template it stays empty and select changes
     * nothing.
     */
    private val tabs = HashMap<MenuTypeItem, TextView>()
    private var basketSum: TextView? = null
    /**
     * The basket tab's own title, brought back when the sum is cleared.
     */
    private var basketTitle: String? = null
    /**
     * The last sum passed to showBasket, reapplied after each rebuild.
     */
    private var sum: String? = null
    private var selected = MenuTypeItem.MENU

    init {
        build()
    }

    /** (Re)builds the menu from the current settings. */
    fun build() {
        sideList.removeAllViews()
        bottomBar.removeAllViews()
        tabs.clear()
        // Cleared so that a row removed by a rebuild is never written to again.
        basketSum = null
        val bottom = SettingsPref.isBottomMenuType
        bottomBar.setVisible(bottom)
        // Locking the drawer closed stops it being swiped open under the bottom template.
        drawer.setDrawerLockMode(if (bottom) DrawerLayout.LOCK_MODE_LOCKED_CLOSED else DrawerLayout.LOCK_MODE_UNLOCKED)
        if (bottom) buildBottom() else buildSide()
        select(selected)
        showBasket(sum)
    }

    private fun buildSide() {
        val inflater = LayoutInflater.from(activity)
        (sideList.parent as ViewGroup).setBackgroundColor(
            ColorAttributes.resolveColor(SettingsPref.sideMenuBackgroundColor, activity, R.attr.colorPrimary)
        )
        val color = ColorAttributes.resolveColor(SettingsPref.sideMenuIconTextColor, activity, R.attr.colorMainText)
        val header = HeaderLeftMenuBinding.inflate(inflater, sideList, true)
        val logo = SettingsPref.themeSettings?.logoImage
        // The header is hidden when the theme has no logo.
        header.root.setVisible(!logo.isNullOrEmpty())
        header.logotype.setImage(logo, cached = false)
        for (item in LeftMenuBuilder.build(activity, false)) {
            val row = ListItemLeftMenuBinding.inflate(inflater, sideList, true)
            row.icon.setImageResource(item.iconResId)
            row.icon.setImageColor(color)
            row.title.text = item.title
            row.title.setTextAppearanceCompat(if (item.bold) R.style.LeftMenuTextBold else R.style.LeftMenuText)
            row.title.setTextColor(color)
            row.sum.setTextColor(color)
            row.root.setOnClickListener {
                // A side row closes the drawer first, then opens its section as a new root.
                close()
                activity.openMenuItem(item.type, true)
            }
            // Kept so that showBasket can write the sum into this row later.
            if (item.type == MenuTypeItem.BASKET) basketSum = row.sum
        }
        SocialNetworksViewHolder(ListItemSocialsBinding.inflate(inflater, sideList, true)).bindSocialNetworks()
    }

    private fun buildBottom() {
        // Only the sections listed in LeftMenuBuilder.bottomSections become tabs, in the builder's
        // order, with an ADDITIONAL tab always added last.
        val items = LeftMenuBuilder.build(activity, false).filter { it.type in LeftMenuBuilder.bottomSections } +
            MenuItem(MenuTypeItem.ADDITIONAL, R.string.general_additional.getString(), R.drawable.side_more, SettingsPref.isBottomMenuBold)
        for (item in items) {
            val tab = TextView(activity)
            tab.gravity = Gravity.CENTER
            tab.setTextAppearanceCompat(if (item.bold) R.style.LeftMenuTextBold else R.style.LeftMenuText)
            tab.textSize = 12f
            tab.text = if (SettingsPref.isBottomMenuShowTitles) item.title else null
            tab.setCompoundDrawablesWithIntrinsicBounds(0, item.iconResId, 0, 0)
            tab.setOnClickListener { activity.openMenuItem(item.type, true) }
            // Zero width with weight 1 splits the bar equally; with four tabs, each gets a
            // quarter.
            bottomBar.addView(tab, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            tabs[item.type] = tab
            // Saved before any sum replaces the tab's text.
            if (item.type == MenuTypeItem.BASKET) basketTitle = tab.text?.toString()
        }
    }

    /** Marks the section now open; the bottom bar colours its tab. */
    fun select(item: MenuTypeItem) {
        // An item without a tab, which is every item under the side template, leaves the stored
        // selection as it was.
        if (!tabs.containsKey(item)) return
        selected = item
        for ((type, tab) in tabs) {
            // The open tab takes the accent colour and the others the main text colour, applied to
            // both the text and the icon tint.
            val color = if (type == item) ColorUtils.getAccentColor(activity) else ColorUtils.getAttrColor(activity, R.attr.colorMainText)
            tab.setTextColor(color)
            TextViewCompat.setCompoundDrawableTintList(tab, ColorStateList.valueOf(color))
        }
    }

    /** The basket's sum on its row (or tab); null hides it. */
    fun showBasket(sum: String?) {
        this.sum = sum
        basketSum?.text = sum
        basketSum?.setVisible(sum != null)
        // The basket tab shows the sum in place of its title and goes back to the title when the
        // sum is null.
        tabs[MenuTypeItem.BASKET]?.text = sum ?: basketTitle
    }

    /** The "call us" entry: asks, then dials the chosen branch. */
    fun callShop() {
        // Nothing happens when there is no base branch or it has no phone.
        LocationPref.baseBranch()?.phone?.let { NavigationDialogs.callPhone(activity, it) }
    }

    fun isOpen() = drawer.isDrawerOpen(GravityCompat.START)

    /**
     * Opens without animation, as close does.
     */
    fun open() = drawer.openDrawer(GravityCompat.START, false)

    fun close() = drawer.closeDrawer(GravityCompat.START, false)
}
