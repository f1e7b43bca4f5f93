/*
 * Shows the menu screen. It loads branch data (categories, labels and special offers) through
 * BranchUseCase, fills the MenuView with it, checks the basket against the new data, then checks
 * whether delivery or pickup is open and whether basket promo codes are still valid. Taps on menu
 * items arrive in the inner MenuItemListener, which refuses them while a first load is running and
 * otherwise adds, decrements or opens the food, then reapplies offers. The categories and labels
 * lists are handed to the view once in onViewCreated; each later load clears and refills those
 * same instances. The companion flags live for the whole process and are shared by every instance
 * of this fragment.
 */
package ui.menu

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import app.bottomdialog.ResourceUtils
import app.bottomdialog.isQuickAddEnabled
import app.bottomdialog.parsePrice
import app.bottomdialog.showAttentionDialog
import app.bottomdialog.showAttentionFragmentDialog
import app.bottomdialog.showAttentionMessage
import app.bottomdialog.showAttentionResDialog
import app.bottomdialog.showDialog
import app.bottomdialog.showErrorDialog
import app.bottomdialog.showErrorDialogDefaults
import app.bottomdialog.showPopup
import app.menu.adapter.MenuAdapter
import app.offers.SpecialOffersAdapter
import app.ui.base.LocationUpdater
import app.ui.base.mainActivity
import app.ui.base.ToolbarFragment
import com.norneno.data.dto.foods.CategoryFood
import com.norneno.data.dto.foods.Food
import com.norneno.data.dto.foods.Label
import com.norneno.data.dto.foods.Macros
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.dto.settings.isEnable
import com.norneno.data.dto.settings.isOnlyWork
import com.norneno.data.dto.specialOffers.SpecialOffer
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.ws.response.BranchDataResponse
import com.norneno.data.ws.response.GetPromoOfferResponse
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.cache.BranchDataCache
import com.norneno.domain.command.GetPromoSpecialOfferCommand
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.exception.NoInternetException
import com.norneno.domain.managers.DeliveryManager
import com.norneno.domain.managers.ModifiersManager
import com.norneno.domain.managers.SpecialOfferManager
import com.norneno.domain.managers.WorkManager
import com.norneno.domain.managers.menu.ReformatFoodsInCategoriesManager
import com.norneno.domain.repository.favorite.IFavoriteRepository
import com.norneno.domain.useCase.BranchUseCase
import com.norneno.presentation.base.view.PickupDeliverySwitcherView
import com.norneno.presentation.feature.menu.view.FoodItemView
import com.norneno.presentation.feature.menu.view.HeaderMenuView
import com.norneno.presentation.feature.menu.view.MenuView
import ui.dialog.addButton
import expand.ScrollPosition
import javax.inject.Inject
import locations.DistrictHelper
import navigation.ScreenFactory
import offers.SpecialOfferView
import offers.UpdateView
import routing.MainRouterOwner
import ru.NorneNo.EssentukiShawerma.R
import actionbar.ActionBarController
import analytics.Analytics

class MenuFragment : ToolbarFragment(), MainRouterOwner {
    companion object {
        /**
         * Being static, these flags make the delivery-method dialog and the cached-branch check
         * happen at most once per process, even when the fragment is recreated.
         */
        private var deliveryDialogShown = false
        private var cacheChecked = false

        fun create(): MenuFragment {
            return MenuFragment()
        }
    }

    @Inject
    lateinit var favoriteRepository: IFavoriteRepository

    @Inject
    lateinit var specialOfferManager: SpecialOfferManager

    /**
     * Holds the host activity cast in onViewCreated; it is handed to the LocationUpdater built in
     * setupListeners.
     */
    private var updateView: UpdateView? = null

    @Inject
    lateinit var branchUseCase: BranchUseCase

    /**
     * Built in setupListeners, which runs in onViewCreated, so the single-choice pickup and
     * district shortcuts have no effect before the view exists.
     */
    private var branchLoader: LocationUpdater? = null
    private var menuView: MenuView? = null
    private var headerMenuView: HeaderMenuView? = null
    private var promoOfferView: SpecialOfferView? = null
    /**
     * Shared debounce flag for the promo popup and the header tooltip. It is set when a popup
     * opens and cleared 300 ms later by resetPopupRunnable, so taps in that window open nothing.
     */
    private var popupShown = false
    private lateinit var adapterListener: MenuItemListener
    private lateinit var menuAdapter: MenuAdapter
    /**
     * True when the activity was started with the EXTRA_IS_SHORT_CUT extra; it suppresses the
     * regional notice and the delivery-method dialog.
     */
    private var isShortcut = false
    /**
     * Set once any work-status dialog or message is shown. Nothing in this class sets it back to
     * false, so this instance shows at most one such message.
     */
    private var dialogShown = false
    /**
     * True while a load runs over an empty menu; blockIfUpdating then refuses item taps. It is
     * cleared on load success, on load error and in onStop.
     */
    private var isUpdating = false
    /**
     * The selection saved by onDescriptionClick, passed to the next onStart refresh so
     * showCategories can restore it, and cleared right after.
     */
    private var selectedFood: Food? = null
    private var selectedPosition: Int? = 0
    /**
     * Starts true and is set false by plus, food and description taps; onStart uses it to decide
     * whether to pass the saved selection.
     */
    var freshStart = true

    /**
     * These lists are mutated in place, never reassigned, so the instances given to the view in
     * onViewCreated remain the ones later loads refill.
     */
    private var categories: MutableList<CategoryFood> = mutableListOf()
    private var labels: MutableList<Label> = mutableListOf()

    /**
     * Main-thread handler for the delayed popup reset and the screenshot-mode prefill.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val resetPopupRunnable = Runnable { popupShown = false }

    private val offersTracker by lazy {
        SpecialOffersAdapter()
    }

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the fragment reaches STARTED.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted -> }

    /**
     * Back handling in two stages: first collapse an expanded panel, then collapse expanded
     * adapter groups. Returning false lets the host handle back.
     */
    override fun onBackPressed(): Boolean {
        val view = menuView
        if (view != null && view.isPanelExpanded()) {
            view.setPanelExpanded(false)
            return true
        }
        if (menuAdapter.hasExpanded()) {
            menuView?.collapseAll()
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Favorites are initialised before the adapter receives the repository. onCreate reads
        // injected fields, so injectComponent must have run by then.
        favoriteRepository.init()
        adapterListener = MenuItemListener()
        // The adapter is built here, not in onCreateView, so it survives view recreation and is
        // attached again to each new MenuView.
        menuAdapter = MenuAdapter(adapterListener, favoriteRepository, basket)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_menu, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the view and drops every callback pointing at it. The detach calls use the same
        // "MenuFragment" tag that is passed to updateBranchData and applyOffers.
        menuView?.clear()
        menuView = null
        selectedFood = null
        selectedPosition = null
        favoriteRepository.setFavoritesCallback(null)
        specialOfferManager.detach("MenuFragment")
        branchUseCase.detach("MenuFragment")
    }

    override fun onResume() {
        super.onResume()
        mainActivity?.updateBasketInfo()
    }

    /**
     * Runs on every start, so the menu is reloaded each time the screen comes back.
     */
    override fun onStart() {
        super.onStart()
        ActionBarController.setTitle(getString(R.string.title_menu))

        menuView?.setRefresh(false)

        // After a user interaction, the food and parameter position saved by onDescriptionClick go
        // into the reload. They are nulled afterwards so a later start without a new selection
        // does not restore an old one.
        if (!freshStart) {
            refreshMenu(true, selectedFood, selectedPosition)
        } else {
            refreshMenu()
        }

        selectedFood = null
        selectedPosition = null
    }

    override fun onStop() {
        super.onStop()
        // Reopens the tap gate whenever the fragment stops; the reload in onStart sets it again if
        // the menu is still empty.
        isUpdating = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The `as` cast throws ClassCastException if the host activity does not implement
        // UpdateView.
        updateView = activity as UpdateView
        isShortcut = requireActivity().intent.getBooleanExtra("EXTRA_IS_SHORT_CUT", false)

        favoriteRepository.setFavoritesCallback { notifyFavoritesChanged() }

        setHasOptionsMenu(true)
        // The root of fragment_menu is expected to be a MenuView; otherwise the cast throws.
        menuView = view as MenuView
        menuView?.getToolbar()?.let { setupToolbar(it) }

        menuView?.setOnHeaderClick { showHeaderTooltip() }
        menuView?.setMenuAdapter(menuAdapter, categories)
        menuView?.setOffersAdapter(offersTracker)

        offersTracker.onItemClick = { offer -> showPromoOffer(offer) }

        menuView?.showCategories(categories)
        menuView?.setLabels(labels)
        menuView?.setFoodListener(adapterListener, categories, favoriteRepository, basket)

        menuView?.setOnBasketClick {
            getContextCallbacks()?.openScreen(MenuTypeItem.BASKET)
        }
        menuView?.setOnRefresh { loadBranchData(false) }

        // Draws any cached branch data at once, before the refresh below finishes.
        BranchDataCache.getBranchData()?.let { onMenuLoadSuccess(it) }

        setupListeners()

        showDeliveryMethodDialog()

        refreshMenu()

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu), so older devices
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    fun reload() {
        menuView?.reload()
        mainActivity?.refreshData()
    }

    /**
     * Both success callbacks do the same work: they check the basket against the new branch
     * response, reload the menu and refresh the basket badge.
     */
    private fun setupListeners() {
        val loader = LocationUpdater(updateView, branchUseCase, context)
        branchLoader = loader

        loader.pickupSuccessCallback = { response ->
            basket.validateBasket(context, response)
            refreshMenu()
            mainActivity?.updateBasketInfo()
        }
        branchLoader?.districtSuccessCallback = { response ->
            basket.validateBasket(context, response)
            refreshMenu()
            mainActivity?.updateBasketInfo()
        }

        // Switcher types not listed here are ignored.
        menuView?.setOnSwitcherClick { type: PickupDeliverySwitcherView.SwitcherType, onlyRedirect: Boolean ->
            when (type) {
                PickupDeliverySwitcherView.SwitcherType.PICKUPS -> openPickupAddresses(
                    onlyRedirect
                )

                PickupDeliverySwitcherView.SwitcherType.DISTRICTS -> openDistrictSelection(
                    onlyRedirect
                )

                PickupDeliverySwitcherView.SwitcherType.ADDRESSES -> openAddresses()

                else -> {}
            }
        }
    }

    /**
     * Skips the list when the city has exactly one pickup address and onlyRedirect is false. For
     * example, one address calls updatePickup directly, while zero, null or three addresses open
     * the pickup list screen.
     */
    private fun openPickupAddresses(onlyRedirect: Boolean) {
        val pickupAddresses = LocationPref.city?.pickupAddresses
        if (!onlyRedirect && pickupAddresses != null && pickupAddresses.size == 1) {
            branchLoader?.updatePickup("KEY_MENU_FRAGMENT", pickupAddresses[0])
        } else {
            ResourceUtils.navigator().navigateTo(ScreenFactory.pickupAddressesScreen(), false)
        }
    }

    /**
     * Same shortcut as openPickupAddresses but for districts; onlyRedirect true always opens the
     * selection screen.
     */
    private fun openDistrictSelection(onlyRedirect: Boolean) {
        val prefDistricts = LocationPref.city?.districts
        if (!onlyRedirect
            && prefDistricts != null && prefDistricts.size == 1
        ) {
            branchLoader?.updateDistrict(
                "KEY_MENU_FRAGMENT",
                prefDistricts[0]
            )
        } else {
            // A null district list turns into an empty location list, so the screen still opens.
            val locations =
                ArrayList(prefDistricts?.map { district ->
                    DistrictHelper.toLocationModel(
                        district
                    )
                } ?: emptyList())
            // The map view is enabled when at least one district has polygon coordinates. A null
            // list gives false.
            val hasZones: Boolean = prefDistricts?.any { it.polygons?.coordinates != null } == true
            ResourceUtils.navigator().navigateTo(
                ScreenFactory.locationsScreen(
                    ResourceUtils.getStringRes(R.string.location_districts),
                    locations,
                    "REQUEST_DISTRICT",
                    true,
                    hasZones
                ), false
            )
        }
    }

    /**
     * The host activity decides whether the cache may be used; with no main activity the cache is
     * allowed.
     */
    private fun refreshMenu(
        isOnStart: Boolean = false,
        food: Food? = null,
        selectorPosition: Int? = null
    ) {
        val activity = mainActivity
        loadBranchData(activity?.shouldLoadFromCache() ?: true, isOnStart, food, selectorPosition)

        headerMenuView = menuView?.getHeaderMenu()
        menuView?.updateBasket(basket)
    }

    /**
     * Starts a branch-data load; the result comes back through onMenuLoadSuccess or
     * onMenuLoadError.
     */
    fun loadBranchData(
        loadCache: Boolean = true,
        isOnStart: Boolean = false,
        food: Food? = null,
        selectorPosition: Int? = null
    ) {
        // Taps are blocked only when there is no menu yet. A refresh over an existing menu leaves
        // the items usable.
        isUpdating = categories.isEmpty()
        menuView?.showProgress()

        // A forced network load (pull to refresh) also shows the activity's updating indicator.
        if (!loadCache) mainActivity?.showUpdatingMenu(true)

        val callback = ErrorLoadCallback<BranchDataResponse>()
        callback.setCatchCache(loadCache)
        callback.setOnError { throwable -> onMenuLoadError(throwable) }
        callback.setOnSuccess { branchDataResponse ->
            if (!cacheChecked) {
                cacheChecked = mainActivity?.checkCachedBranch(branchDataResponse.isCache) ?: true
            }
            onMenuLoadSuccess(
                branchDataResponse,
                isOnStart,
                food,
                selectorPosition
            )
            checkWorkStatus()
        }
        // The "MenuFragment" tag here is the one onDestroyView passes to detach.
        branchUseCase.updateBranchData(callback, "MenuFragment", loadCache)
    }

    /**
     * Rebuilds the menu state from one response. The default arguments are used for the
     * cached-data call in onViewCreated.
     */
    private fun onMenuLoadSuccess(
        result: BranchDataResponse,
        isOnStart: Boolean = false,
        food: Food? = null,
        selectorPosition: Int? = null
    ) {
        isUpdating = false
        menuView?.hideProgress()
        categories.clear()

        result.menuFood?.let { categories.addAll(it.categories) }

        // The basket is checked against the new menu before the view draws it, so the counts shown
        // reflect the validated basket.
        basket.validateBasket(context, result)

        menuView?.resetItems()
        labels.clear()
        result.labels?.let { labels.addAll(it) }
        menuView?.setLabels(labels)
        menuView?.updateBasket(basket)
        menuView?.showCategories(
            categories,
            isOnStart = isOnStart,
            food = food,
            selectorPosition = selectorPosition
        )

        // Only offers flagged as informing go into the offers strip; when the response has no
        // offers, setItems receives null.
        val specialOffers =
            result.specialOffers?.filterTo(ArrayList()) { value -> value.isInforming }
        this.offersTracker.setItems(specialOffers)
        menuView?.updateOffers()
        mainActivity?.updateBasketInfo()
        mainActivity?.onBranchDataLoaded()

        showNotice(result)
        checkPromoOffers()

        // Screenshot mode prefills the basket one second after the data is shown.
        if (SettingsPref.isScreenshotMode) {
            handler.postDelayed({ prefillBasket(result) }, 1000)
        }
    }

    /**
     * The no-internet screen replaces the content only when there is nothing to show; otherwise
     * the stale menu stays and only the progress is hidden.
     */
    private fun onMenuLoadError(e: Throwable) {
        if (e is NoInternetException) {
            if (menuView?.isContentEmpty() == true) {
                menuView?.showNoInternet()
            }
        }
        isUpdating = false
        menuView?.hideProgress()
    }

    /**
     * A one-time notice: the flag is cleared just before showing. Shortcut launches return without
     * clearing it, so the notice can still appear on a normal launch. A null or empty notice also
     * leaves the flag set.
     */
    private fun showNotice(result: BranchDataResponse) {
        if (SettingsPref.showNotice()) {
            if (isShortcut) {
                return
            }
            if (result.regionalSettings?.info?.notice?.isNotEmpty() == true) {
                SettingsPref.setShowNotice(false)
                showAttentionMessage(
                    result.regionalSettings!!.info!!.notice!!
                ) { }
            }
        }
    }

    /**
     * One SpecialOfferView is created on first use and rebound for each later offer; the
     * popupShown debounce applies as in showHeaderTooltip.
     */
    private fun showPromoOffer(offer: SpecialOffer) {
        if (popupShown) {
            return
        }
        if (promoOfferView == null) {
            promoOfferView = SpecialOfferView(context)
        }
        val view = promoOfferView
        if (view == null) {
            return
        }
        view.bindOffer(offer)
        showPopup(view)
        popupShown = true
        handler.postDelayed(resetPopupRunnable, 300)
    }

    /**
     * Rechecks every basket promo offer that has a code. A failure other than no internet, a
     * response with null data, or an offer that is no longer visible removes the code and warns
     * the user. With no internet the code is kept.
     */
    private fun checkPromoOffers() {
        for (offer in basket.getPromoOffers(false)) {
            offer.promoCode?.let { code ->
                val command = GetPromoSpecialOfferCommand(code)
                val callback = BaseLoadCallback<GetPromoOfferResponse>()
                callback.setOnError {
                    if (it is NoInternetException) return@setOnError
                    context.showAttentionDialog(R.string.error_promo_was_changed_deleted) { }
                    basket.removePromoCode(offer)
                }
                callback.setOnSuccess { response ->
                    if (response.data == null || !offer.isItVisible()) {
                        context.showAttentionDialog(
                            R.string.error_promo_was_changed_deleted
                        ) { }
                        basket.removePromoCode(offer)
                    }
                }
                norneNoController.execute(command, callback)
            }
        }
    }

    /**
     * Asks once per process whether to deliver or pick up. The flag is set before the single-mode
     * check, so in delivery-only or pickup-only mode the dialog is used up without being shown.
     * Shortcut launches leave the flag unset.
     */
    private fun showDeliveryMethodDialog() {
        if (isShortcut) return

        if (!deliveryDialogShown && SettingsPref.isDialogDeliveryMethodEnabled()) {
            deliveryDialogShown = true
            if (LocationPref.isOnlyDeliveryMode() || LocationPref.isOnlyPickupMode()) {
                return
            }
            context.showDialog(
                getString(R.string.pd_dialog_title),
                ""
            ) {
                addButton(R.string.menu_delivery) {
                    openDistrictSelection(false)
                }
                addButton(R.string.menu_pickup) {
                    openPickupAddresses(false)
                }
            }
        }
    }

    /**
     * Stays silent when the currently selected mode is open. Otherwise the message depends on what
     * is open. For example, delivery is selected but districts are closed, pickup is open and
     * pre-order is enabled: that shows the pre-order pickup dialog. With everything closed and
     * pre-order off, it shows error_shop_closed.
     */
    private fun checkWorkStatus() {
        val isDelivery = DeliveryManager.isDistrictWork()
        val isPickup = DeliveryManager.isPickupWork()

        if (LocationPref.isDelivery) {
            if (isDelivery) {
                return
            }
        } else if (isPickup) {
            return
        }

        val preOrderSettings = SettingsPref.regionalSettings?.preOrderSettings
        // Pre-order counts only when it is enabled and not in its only-working mode.
        val isPreOrderEnabled = preOrderSettings.isEnable() && !preOrderSettings.isOnlyWork()

        if (isDelivery && !isPickup && isPreOrderEnabled) {
            // Every branch below goes through dialogShown, either here or inside showErrorMessage,
            // so one dialog per instance at most.
            if (dialogShown) {
                return
            }
            dialogShown = true
            showErrorDialog(R.string.dialog_close_and_enable_pre_order_delivery)
        } else if (isDelivery && !isPickup && !isPreOrderEnabled) {
            showErrorMessage(R.string.error_shop_pickup_closed)
        } else if (!isDelivery && isPickup && isPreOrderEnabled) {
            if (dialogShown) {
                return
            }
            dialogShown = true
            showErrorDialog(R.string.dialog_close_and_enable_pre_order_pickup)
        } else if (!isDelivery && isPickup && !isPreOrderEnabled) {
            showErrorMessage(R.string.error_shop_delivery_closed)
        } else if (!isDelivery && !isPickup && isPreOrderEnabled) {
            showErrorMessage(R.string.dialog_close_and_enable_pre_order)
        } else if (!isDelivery && !isPickup && !isPreOrderEnabled) {
            showErrorMessage(R.string.error_shop_closed)
        } else if (!dialogShown) {
            dialogShown = true
            showErrorDialogDefaults()
        }
    }

    /**
     * Returns null after showing the default error when not working, else true; callers only test
     * for null.
     */
    private fun checkWorkingState(): Boolean? {
        return if (!WorkManager.isWorking()) {
            showErrorDialogDefaults()
            null
        } else true
    }

    /**
     * Shared gate for item taps; returns true, after telling the user the menu is updating, when
     * the tap must be dropped.
     */
    private fun blockIfUpdating(): Boolean {
        if (isUpdating) {
            showAttentionFragmentDialog(R.string.general_menu_updating) { }
            return true
        }
        return false
    }

    private fun showErrorMessage(messageId: Int) {
        if (!dialogShown) {
            dialogShown = true
            context.showAttentionResDialog(messageId) { }
        }
    }

    /**
     * Decides whether a tap can add directly or must open the food screen. Quick add with no
     * modifiers adds directly. One required one-of-one modifier that is free also adds directly,
     * with the required-modifiers flag set. If that modifier is not free, the food screen opens.
     * Every other case opens the food screen.
     */
    private fun addFood(food: Food?) {
        if (food == null) return
        if (checkWorkingState() == null) return

        val parameter = food.chosenParameter
        val quickAdd = isQuickAddEnabled(context)
        if (quickAdd && !parameter.isHaveModifiers) {
            addFoodToBasketDirect(food, false)
        } else if (parameter.isContainOnlyOneOneReqModifiers && !parameter.isOneOneModifiersFree) {
            openFoodDialog(food)
        } else if (parameter.isContainOnlyOneOneReqModifiers && parameter.isOneOneModifiersFree) {
            addFoodToBasketDirect(food, true)
        } else if (parameter.isRequiredModifiers) {
            openFoodDialog(food)
        } else if (quickAdd && parameter.isHaveModifiers) {
            openFoodDialog(food)
        } else if (quickAdd && food.isHasMoreOneParameters) {
            openFoodDialog(food)
        } else {
            openFoodDialog(food)
        }
    }

    private fun decrementFood(food: Food?) {
        if (food == null) return
        if (checkWorkingState() == null) return

        val parameter = food.chosenParameter
        // With a parameterCount of 0, only a basket line without modifiers is decremented, by
        // chosenParameterId; if the parameter has modifiers, nothing changes. Otherwise the count
        // drops and the basket gets a decrease for the food.
        if (food.parameterCount == 0) {
            if (parameter.modifiersCount == 0) {
                Analytics.logRemoveFromBasket(
                    parameter.cost.parsePrice(), parameter.description ?: "", food.name
                )
                basket.decCountItemWithoutModifiers(food.chosenParameterId)
                applyOffersToMenu()
            }
        } else {
            Analytics.logRemoveFromBasket(
                parameter.cost.parsePrice(), parameter.description ?: "",
                food.name
            )
            food.decParameterCount()
            basket.addFoodItem(food, isDecrease = true)
            applyOffersToMenu()
        }
    }

    private fun addFoodToBasketDirect(
        food: Food?,
        isRequiredModifiersFromMenu: Boolean
    ) {
        food ?: return
        val parameter = food.chosenParameter
        Analytics.logAddToBasket(
            parameter.cost.parsePrice(),
            parameter.description ?: "",
            food.name
        )
        // Required one-of-one modifiers are applied before the count goes up, so the item enters
        // the basket with them already chosen.
        ModifiersManager.applyOneOneRequiredModifiers(food.chosenParameter.categoryModifiers)
        food.incParameterCount()
        basket.addFoodItem(food, isRequiredModifiersFromMenu = isRequiredModifiersFromMenu)
        applyOffersToMenu()
    }

    private fun openFoodDialog(food: Food) {
        ResourceUtils.navigator().navigateTo(ScreenFactory.foodScreen(food), false)
    }

    private fun openAddresses() {
        ResourceUtils.navigator().navigateTo(ScreenFactory.addressesScreen(), false)
    }

    /**
     * Once offers are applied, both the basket summary and the visible item rows are redrawn,
     * since offer prices can change either.
     */
    private fun applyOffersToMenu() {
        specialOfferManager.applyOffers("MenuFragment") {
            menuView?.updateBasket(basket)
            menuView?.refreshItems()
        }
    }

    // Screenshot mode: puts the first two menu items into an empty basket
    private fun prefillBasket(result: BranchDataResponse) {
        // Collapses to the first group on every screenshot-mode load. Only an empty basket is
        // filled, so repeated loads do not stack items. A missing first or second item passes null
        // to addFoodItem.
        menuAdapter.collapseTo(0, ScrollPosition.GRANDPARENT)

        if (!basket.isEmpty()) return
        basket.addFoodItem(result.getItems()?.getOrNull(0)?.apply { incParameterCount() })
        basket.addFoodItem(result.getItems()?.getOrNull(1)?.apply { incParameterCount() })

        menuView?.setPanelExpanded(true)
        menuView?.setPanelExpanded(false)

        applyOffersToMenu()
    }

    /**
     * Uses the same 300 ms popupShown debounce as the promo popup. Nothing is shown until
     * refreshMenu has read the header view.
     */
    private fun showHeaderTooltip() {
        if (popupShown) return
        val view = headerMenuView ?: return
        showPopup(view)
        popupShown = true
        handler.postDelayed(
            resetPopupRunnable,
            300L
        )
    }

    fun collapseMenu() {
        menuView?.collapseAll()
    }

    /**
     * Every handler except onMacrosClick first goes through blockIfUpdating.
     */
    private inner class MenuItemListener : FoodItemView.FoodItemListener {
        override fun onPlusClick(food: Food?) {
            if (blockIfUpdating()) return
            freshStart = false
            addFood(food)
        }

        override fun onMinusClick(food: Food?) {
            if (blockIfUpdating()) return
            decrementFood(food)
        }

        override fun onFoodClick(food: Food?) {
            if (blockIfUpdating()) return
            freshStart = false
            if (food == null) return
            openFoodDialog(food)
        }

        /**
         * Always records the food and parameter position for the next onStart. It opens the food
         * screen only when maxRowHeight is positive or the max-row-description setting is 0.
         */
        override fun onDescriptionClick(food: Food?, rowHeight: Int, maxRowHeight: Int) {
            if (blockIfUpdating()) return
            if (food == null) return

            freshStart = false
            selectedFood = food
            selectedPosition = food.chosenParameterPosition

            if (maxRowHeight > 0 || SettingsPref.getMaxRowDescription() == 0) {
                openFoodDialog(food)
                return
            }
        }

        /**
         * Returns whether the repository added the favorite. Only a real add is logged and
         * rebuilds the categories.
         */
        override fun onAddFavorite(food: Food?): Boolean {
            if (blockIfUpdating()) return false
            food ?: return false
            val added = favoriteRepository.addFavorite(food.id)
            if (added) {
                Analytics.logAddFavorite(
                    food.chosenParameter.cost.parsePrice()
                )
                notifyFavoritesChanged()
            }
            return added
        }

        override fun deleteFavorite(foodId: Int): Boolean {
            if (blockIfUpdating()) return false
            val deleted = favoriteRepository.deleteFavorite(foodId)
            if (deleted) {
                Analytics.logRemoveFavorite()
                notifyFavoritesChanged()
            }
            return deleted
        }

        override fun onMacrosClick(macros: Macros) {
            val dialogView = menuView?.createMacrosView(macros)
            if (dialogView != null) {
                this@MenuFragment.showPopup(dialogView)
            }
        }
    }

    /**
     * Rebuilds the categories from cached branch data with the current favorites. It does nothing
     * when no cache exists and throws if the cached items or categories are null, because of the
     * !! operators.
     */
    private fun notifyFavoritesChanged() {
        val branchData = BranchDataCache.getBranchData() ?: return
        val manager = ReformatFoodsInCategoriesManager()
        val menuFood = manager.run(
            branchData.getItems()!!,
            branchData.categories!!,
            favoriteRepository.getFavorites()
        )
        categories.clear()
        categories.addAll(menuFood.categories)
        menuView?.showCategories(categories, false)
    }

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }
}
