package host

import com.norneno.data.dto.leftmenu.MenuTypeItem

/** What screens ask of the host activity: switching the main section. */
interface Router {
    fun openMenuItem(item: MenuTypeItem, clearStack: Boolean)
    fun openAboutSchedule()
    /**
     * Every alias below ends in openMenuItem; openMenu and openMenuType never clear the stack.
     */
    fun navigateTo(item: MenuTypeItem, clearStack: Boolean = false) = openMenuItem(item, clearStack)
    fun openScreen(item: MenuTypeItem, clearStack: Boolean = false) = openMenuItem(item, clearStack)
    fun openMenu(item: MenuTypeItem) = openMenuItem(item, false)
    fun openMenuType(item: MenuTypeItem) = openMenuItem(item, false)
}
