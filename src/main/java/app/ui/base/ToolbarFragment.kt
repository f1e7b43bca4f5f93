/*
 * Configures a fragment's FSToolbar, setting its title, navigation icon and click action from the
 * menu type, the last back-stack entry and the fragment's own class. setupToolbar remembers the
 * toolbar so that applyToolbar can choose everything again later. showTitle stores the title so
 * the next setup reuses it. The toolbar reference is dropped in onDestroyView and the ToolbarHost
 * in onDetach.
 */
package app.ui.base

import android.content.Context
import navigator.BackStackEntry
import com.norneno.data.pref.SettingsPref
import com.norneno.presentation.base.view.toolbar.FSToolbar
import host.ToolbarHost
import app.feature.locations.LocationsFragment
import ui.menu.MenuFragment
import navigation.ScreenFactory
import ru.NorneNo.EssentukiShawerma.R
import app.bottomdialog.ColorUtils
import utils.RouterHolder
import app.ui.toolbar.BackToolbarItem
import app.ui.toolbar.BurgerToolbarItem
import app.ui.toolbar.CityToolbarItem

abstract class ToolbarFragment : BaseFragment() {

    /**
     * Set by setupToolbar and cleared in onDestroyView; while it is null, applyToolbar and the
     * toolbar part of showTitle do nothing.
     */
    private var toolbar: FSToolbar? = null

    private var fragmentCallbacks: ToolbarHost? = null

    private var title: String? = null

    fun applyToolbar() {
        // Re-runs setup on the remembered toolbar, so the icon is chosen again from the current
        // back stack and settings.
        toolbar?.also { setupToolbar(it) }
    }

    protected fun setupToolbar(toolbar: FSToolbar) {
        this.toolbar = toolbar
        val colorIcon = ColorUtils.getAttrColor(context, R.attr.colorToolbarIcon)
        // The bottom-menu MenuFragment gets the city item, an empty title and a click that opens
        // locations. Other fragments get a back arrow or the menu branch below.
        if (SettingsPref.isBottomMenuType && this is MenuFragment) {
            val cityItem = CityToolbarItem(context)
            toolbar.setTitle("")
            toolbar.setNavigationView(cityItem)
            toolbar.navigationView?.setColor(colorIcon)
            toolbar.setNavigationClickListener {
                RouterHolder.getRouter().navigateTo(ScreenFactory.locationsScreen())
            }
        } else {
            toolbar.title = title
            // Null when there is no MainActivity, no navigator or an empty back stack, which leads
            // to the menu branch.
            val backType = (getMainActivity()?.navigator?.backStack?.lastOrNull()?.type)
            // A fragment added on top of another, or the locations screen itself, shows a back
            // arrow that calls goBack.
            if (backType == BackStackEntry.TransactionType.ADD || this is LocationsFragment) {
                toolbar.setNavigationView(BackToolbarItem(context))
                toolbar.navigationView?.setColor(colorIcon)
                toolbar.setNavigationClickListener { RouterHolder.getRouter().goBack() }
            } else {
                // The burger icon appears only without the bottom menu; with it, there is no icon,
                // but clicks still call navigateBack.
                if (!SettingsPref.isBottomMenuType) {
                    toolbar.setNavigationView(BurgerToolbarItem(context))
                    toolbar.navigationView?.setColor(colorIcon)
                } else {
                    toolbar.setNavigationView(null)
                }
                toolbar.setNavigationClickListener {
                    getMainActivity()?.navigateBack()
                }
            }
        }
    }

    /** The screen's title from ActionBarController, on its toolbar; the bottom-menu MenuFragment keeps its empty one. */
    fun showTitle(title: String?) {
        // Stored even when not shown, so a later setupToolbar applies it.
        this.title = title
        // Before setupToolbar runs, the toolbar is null and only the stored title changes.
        if (!(SettingsPref.isBottomMenuType && this is MenuFragment)) toolbar?.title = title
    }

    fun clearState() {

    }

    protected fun getFragmentCallbacks(): ToolbarHost? {
        return fragmentCallbacks
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the toolbar reference so it is not held past the view that owns it.
        toolbar = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Null when the host context does not implement ToolbarHost.
        fragmentCallbacks = context as? ToolbarHost
    }

    override fun onDetach() {
        super.onDetach()
        fragmentCallbacks = null
    }

}
