/*
 * Hosts the app's fragment screens in mainContainer and the side menu or bottom bar that MainMenu
 * builds. The shared Router holds this activity's FragmentNavigator only from onResumeFragments
 * until onPause. Back presses, launcher shortcuts, pushes and menu taps all end in navigateBack or
 * openMenuItem, which choose between newRootScreen and navigateTo. A weak static reference lets
 * other code reach the live instance without keeping it alive. The Basket listener keeps the
 * menu's basket sum current, and loadFromCache records whether menu data may still come from the
 * cache.
 */
package com.norneno.presentation.feature.main.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import app.activity.BaseActivity
import app.network.ApiProvider
import app.bottomdialog.PriceFormatter
import app.bottomdialog.Router
import app.options.ShortcutHelper
import app.order.info.PersonalInfoFragment
import app.ui.base.ToolbarFragment
import com.crashlytics.CrashlyticsManager
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.Basket
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.managers.SumManager
import host.ToolbarHost
import navigation.FragmentNavigator
import navigation.ScreenFactory
import offers.UpdateView
import routing.MainRouterOwner
import ru.NorneNo.EssentukiShawerma.R
import ui.menu.MenuFragment
import java.lang.ref.WeakReference
import javax.inject.Inject

class MainActivity : BaseActivity(), host.Router, ToolbarHost, UpdateView {

    var navigator: FragmentNavigator? = null
        private set

    val currentFragment: Fragment?
        get() = supportFragmentManager.findFragmentById(R.id.mainContainer)

    private var restarting = false
    private var loadFromCache = true
    private var basketIconVisible = false
    private var updatingView: View? = null
    private var menu: MainMenu? = null

    @Inject
    lateinit var basket: Basket

    private val basketListener = object : Basket.UpdateListener {
        override fun updated() = updateBasketInfo()
    }

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first so that instance() already returns this activity during the rest of setup.
        instance = WeakReference(this)
        setContentView(R.layout.activity_main)
        updatingView = findViewById(R.id.mainUpdating)
        navigator = FragmentNavigator(this, R.id.mainContainer)
        // MainMenu looks up its views in the content view, so it has to be created after
        // setContentView.
        menu = MainMenu(this)
        // Removed again in onDestroy, so the basket only calls back into a live activity.
        basket.addUpdateListener(basketListener)
        updateBasketInfo()
        ShortcutHelper.installShortcuts(this)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The system back lets the screen handle it first (the menu collapses its categories).
            override fun handleOnBackPressed() {
                // An open menu skips the screen and goes straight to navigateBack, which closes
                // the menu. Otherwise the press is consumed when the screen's onBackPressed
                // returns true, and a false result or a screen that is not a MainRouterOwner falls
                // through to navigateBack.
                if (menu?.isOpen() == true || (currentFragment as? MainRouterOwner)?.onBackPressed() != true) navigateBack()
            }
        })
        // On a fresh start with no shortcut or push screen, the main screen becomes the root;
        // after a restore the fragment manager already holds the screens.
        if (savedInstanceState == null && !openFromIntent(intent)) Router.getInstance().newRootScreen(ScreenFactory.mainScreen())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the newest intent.
        setIntent(intent)
        openFromIntent(intent)
    }

    /**
     * Opens the section a launcher shortcut (its enum name) or a tapped push (the enum itself)
     * names; true when that put a screen up.
     */
    private fun openFromIntent(intent: Intent): Boolean {
        val fromPush = intent.action == PUSH_ACTION_OPEN
        // Intents that are neither a push nor a shortcut are left alone.
        if (!fromPush && !intent.getBooleanExtra(EXTRA_IS_SHORT_CUT, false)) return false
        if (fromPush) CrashlyticsManager.logMessage("Opened from push " + intent.getSerializableExtra(PUSH_TYPE))
        val extra = intent.getSerializableExtra(EXTRA_TYPE_ITEM)
        // A push carries the MenuTypeItem itself and a shortcut carries its name, so "BASKET"
        // resolves to BASKET. A missing extra or an unknown name returns false.
        val item = extra as? MenuTypeItem ?: MenuTypeItem.values().firstOrNull { it.name == extra } ?: return false
        // Without a stored location no section opens, and onCreate falls back to the main screen.
        if (!LocationPref.isLocationExist) return false
        openMenuItem(item, true)
        // Reports false when ScreenFactory.section gives no screen for the item, since
        // openMenuItem then shows nothing.
        return ScreenFactory.section(item) != null
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // The router sends navigation to this activity only while its fragments are resumed.
        Router.getInstance().setNavigator(navigator)
    }

    override fun onPause() {
        // Detached before pausing so the router does not drive fragment transactions on a paused
        // activity.
        Router.getInstance().setNavigator(null)
        super.onPause()
    }

    override fun onDestroy() {
        // Cleared only if it still points here, so a newer activity that registered itself first
        // keeps its reference.
        if (instance?.get() === this) instance = null
        basket.removeUpdateListener(basketListener)
        super.onDestroy()
    }

    /** The toolbar's burger or back (and the system back the screen left): the side menu at a root, else the router goes back. */
    fun navigateBack() {
        // A null or empty back stack counts as a root screen.
        val atRoot = navigator?.backStack.isNullOrEmpty()
        // With the menu open, back at a root leaves through the router, while on deeper screens it
        // only closes the menu.
        if (menu?.isOpen() == true) return if (atRoot) Router.getInstance().goBack() else menu!!.close()
        // The root screens show the burger: under the side-menu template it opens the menu.
        if (atRoot && !SettingsPref.isBottomMenuType) return menu!!.open()
        // Screens deeper than the root, and roots under the bottom-bar template, go back through
        // the router.
        Router.getInstance().goBack()
    }

    override fun openMenuItem(item: MenuTypeItem, clearStack: Boolean) {
        // PHONE dials the branch instead of opening a screen.
        if (item == MenuTypeItem.PHONE) return menu!!.callShop()
        // Items with no screen are ignored and the menu's selection is left unchanged.
        val screen = ScreenFactory.section(item) ?: return
        menu?.select(item)
        // The menu, the app's main screen, is always the root ("Go to menu" buttons).
        if (clearStack || item == MenuTypeItem.MENU) Router.getInstance().newRootScreen(screen) else Router.getInstance().navigateTo(screen, false)
    }

    override fun openAboutSchedule() {
        SettingsPref.setScrollAboutSchedule(true)
        openMenuItem(MenuTypeItem.ABOUT, false)
    }

    override fun updateToolbar() {
        (currentFragment as? ToolbarFragment)?.applyToolbar()
    }

    override fun update() = updateToolbar()

    override fun refresh() {
        // The next load comes from the server, and the toolbar, menu and order address are
        // redrawn.
        loadFromCache = false
        refreshAddress()
    }

    override fun hideProgress() = showUpdatingMenu(false)

    override fun refreshAddress() {
        update()
        // Rebuilding the menu picks up changed settings such as the menu template.
        menu?.build()
        updateOrderAddress()
    }

    /** The order form under the address screens shows the address made current there. */
    private fun updateOrderAddress() =
        supportFragmentManager.fragments.filterIsInstance<PersonalInfoFragment>().forEach { it.updateUserAddress() }

    fun onLocationsShown() {
        showUpdatingMenu(false)
    }

    fun updateBasketInfo() {
        updateToolbar()
        setBasketIconVisible(!basket.isEmpty)
    }

    /** Shows or hides the basket's sum in the menu. */
    fun setBasketIconVisible(visible: Boolean) {
        basketIconVisible = visible
        // An empty basket passes null, which hides the sum.
        menu?.showBasket(if (visible) PriceFormatter.formatPrice(SumManager.getClearPrice(basket, 0.0)) else null)
    }

    fun refreshData() {
        loadFromCache = false
    }

    fun shouldLoadFromCache() = loadFromCache

    fun showUpdatingMenu(show: Boolean) {
        updatingView?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** Menu data that came from the cache is loaded once more from the server. */
    fun checkCachedBranch(isCache: Boolean): Boolean {
        // Cached menu data turns caching off and asks an open MenuFragment to load again; the
        // method returns true in both cases.
        if (isCache) {
            loadFromCache = false
            (currentFragment as? MenuFragment)?.loadBranchData(false)
        }
        return true
    }

    fun onBranchDataLoaded() {
        // Once fresh data arrives, later loads may use the cache again and the updating overlay is
        // hidden.
        loadFromCache = true
        showUpdatingMenu(false)
    }

    fun onAuthorized() = updateToolbar()

    /**
     * Stays false while a restart is flagged through setRestarting, until restartApp clears the
     * flag.
     */
    fun isActivityReady() = !restarting && !isFinishing

    fun setRestarting(restarting: Boolean) {
        this.restarting = restarting
    }

    /** Starts the app over from its main screen with the settings as they are now. */
    fun restartApp(onDone: () -> Unit) {
        // Settings and the API client are reset before onDone and before the new root screen, so
        // the rebuilt screens and menu see the reset state.
        controller.resetAllSettings()
        ApiProvider.reset()
        onDone()
        Router.getInstance().newRootScreen(ScreenFactory.mainScreen())
        menu?.build()
        // Cleared last, so isActivityReady stays false until the menu is rebuilt.
        restarting = false
    }

    companion object {
        const val EXTRA_TYPE_ITEM = "EXTRA_TYPE_ITEM"
        const val EXTRA_IS_SHORT_CUT = "EXTRA_IS_SHORT_CUT"
        const val PUSH_TYPE = "PUSH_TYPE"
        const val PUSH_ACTION_OPEN = "PUSH_ACTION_OPEN"

        /**
         * Weak, so the static field does not keep a destroyed activity in memory.
         */
        private var instance: WeakReference<MainActivity>? = null

        fun instance(): MainActivity? = instance?.get()
    }
}
