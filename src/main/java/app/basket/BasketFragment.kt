/*
 * Shows the shopping basket screen: a list of cart items backed by the shared basket, an
 * empty-state notice, a toolbar action that clears everything, and a button that leads on toward
 * payment. Views are bound in onCreateView and onViewCreated. The basket listener, client reload
 * and offer reapplication start in onStart, and they are released again in onStop and
 * onDestroyView. Item buttons call CartItemListener, which logs analytics and changes the basket;
 * basket changes come back through basketUpdateListener to refresh the views. The proceed button
 * runs authorization, address, delivery-minimum and promo checks in that order, and any of them
 * can stop the flow with a dialog before submitOrder opens payment.
 */
package app.basket

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import actionbar.ActionBarController
import analytics.Analytics
import analytics.AnalyticsTracker
import animation.BasketItemAnimator
import app.activity.BaseActivity
import app.bottomdialog.PriceFormatter
import app.bottomdialog.PriceFormatter.toPrice
import app.bottomdialog.ResourceUtils
import app.bottomdialog.hideKeyboard
import app.bottomdialog.setVisible
import app.bottomdialog.showAttentionDialog
import app.bottomdialog.showAttentionFragmentDialog
import app.bottomdialog.showAttentionMessageDefaults
import app.bottomdialog.showAttentionResDialogDefaults
import app.options.FragmentInjector
import app.ui.base.ToolbarFragment
import app.ui.binding.BasketFragmentBinding
import app.ui.toolbar.ToolbarAction
import app.widget.LoadingProgress
import basket.adapter.BasketAdapter
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.dto.specialOffers.SpecialOffer
import com.norneno.data.dto.specialOffers.SpecialOfferError
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.ClientResponse
import com.norneno.data.ws.response.GetPromoOfferResponse
import com.norneno.domain.Basket
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.cache.BranchDataCache
import com.norneno.domain.command.ClientCommand
import com.norneno.domain.command.GetPromoSpecialOfferCommand
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.exception.NoInternetException
import com.norneno.domain.exception.PromocodeNotFindException
import com.norneno.domain.exception.UserBonusesException
import com.norneno.domain.managers.AddressesManager
import com.norneno.domain.managers.DeliveryManager
import com.norneno.domain.managers.OrderManager
import com.norneno.domain.managers.SpecialOfferManager
import com.norneno.domain.managers.SumManager
import com.norneno.domain.useCase.BranchUseCase
import com.norneno.presentation.base.view.toolbar.FSToolbar
import com.norneno.presentation.feature.basket.view.BasketFooterView.BasketFooterListener
import com.norneno.presentation.feature.basket.view.BasketItemActions.BasketItemActionsListener
import javax.inject.Inject
import navigation.ScreenFactory
import ru.NorneNo.EssentukiShawerma.R
import ui.dialog.DialogBuilder
import ui.dialog.addButton
import ui.dialog.addCancelButton
import ui.dialog.addConfirmButton

class BasketFragment : ToolbarFragment() {

    @Inject
    lateinit var branchUseCase: BranchUseCase

    @Inject
    lateinit var specialOfferManager: SpecialOfferManager

    @Inject
    lateinit var orderManager: OrderManager

    /**
     * Optional: findViewById may return null, so every use goes through a safe call.
     */
    private var goToPersonalInfoView: View? = null
    private var adapter: BasketAdapter? = null
    /**
     * Kept so updateViews can show or hide the clear-basket action as the basket empties or fills.
     */
    private var deleteMenuItem: ToolbarAction? = null

    private var recyclerView: RecyclerView? = null

    private var _binding: BasketFragmentBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!

    /**
     * Written only by FooterListener when the footer reports a promo state change; read by
     * onPersonalInfoClick to decide whether a dialog comes before submitOrder.
     */
    private var promoApplied = false

    /**
     * Registered in onStart and removed in onStop, so refreshBasket (and its binding access) only
     * runs while the view exists.
     */
    private val basketUpdateListener: Basket.UpdateListener = object : Basket.UpdateListener {
        override fun updated() {
            refreshBasket()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = BasketFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Clears every view reference and the adapter, so callbacks that arrive later hit the
     * null-safe calls instead of a destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        recyclerView = null
        adapter = null
        // Uses the same tag that applyOffersToBasket and updateBranchData pass in, so callbacks tied to
        // this screen are released together with the view.
        specialOfferManager.detach("BasketFragment")
        _binding = null
        goToPersonalInfoView = null
        deleteMenuItem = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * Only hides the soft keyboard; the fragment keeps its views across the change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        view?.let { it.hideKeyboard() }
    }

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    /**
     * Runs on every return to the screen, so client data and offers are reloaded each time, not
     * just on first creation.
     */
    override fun onStart() {
        super.onStart()
        loadClientData()
        applyOffersToBasket()

        val title = getString(ru.NorneNo.EssentukiShawerma.R.string.title_basket)
        ActionBarController.setTitle(title)

        basket.addUpdateListener(basketUpdateListener)
        // The pending click flag is consumed once, whether or not the button is present
        val clickAction = SettingsPref.actionClick
        SettingsPref.actionClick = false

        // performClick goes through onPersonalInfoClick, so every check still applies to this
        // automatic click.
        if (clickAction) goToPersonalInfoView?.performClick()
    }

    override fun onStop() {
        super.onStop()
        basket.removeUpdateListener(basketUpdateListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        FragmentInjector.inject(this)

        // Reads the basket state once at view creation; later changes reach only the views that
        // updateViews toggles.
        getMainActivity()?.setBasketIconVisible(!basket.isEmpty)

        setupToolbar(view)

        // BasketItemAnimator animates item changes in place of the default animator.
        recyclerView = view.findViewById<RecyclerView>(ru.NorneNo.EssentukiShawerma.R.id.basket_recyclerView).apply {
            layoutManager = LinearLayoutManager(this@BasketFragment.context)
            itemAnimator = BasketItemAnimator()
        }

        goToPersonalInfoView = view.findViewById<View>(ru.NorneNo.EssentukiShawerma.R.id.basket_go_to_personal_info)?.apply {
            setVisible(!basket.isEmpty)
        }
        goToPersonalInfoView?.setOnClickListener { onPersonalInfoClick(it) }

        val menuClickListener = View.OnClickListener { onMenuClick(it) }

        binding.basketEmptyNotify.apply {
            setTexts(
                title = ru.NorneNo.EssentukiShawerma.R.string.basket_empty_title,
                buttonText = ru.NorneNo.EssentukiShawerma.R.string.basket_empty_button
            )
            setOnButtonClickListener(menuClickListener)
        }

        // The adapter reads the basket and special offers directly; CartItemListener handles item
        // buttons and FooterListener handles the promo state.
        adapter = BasketAdapter(
            basket = basket,
            specialOfferManager = specialOfferManager,
            listener = CartItemListener(),
            basketListener = FooterListener()
        ).apply {
            scheduleRebuild(false)
        }

        recyclerView?.adapter = adapter

        updateViews()
        // The result is ignored here; the call only makes the login dialog appear as soon as the
        // screen opens.
        checkAuthorization()

        branchUseCase.updateBranchData(ErrorLoadCallback(), "BasketFragment")
    }

    /**
     * Each check shows its own dialog or does nothing and returns false, so the first failure
     * stops the chain. The view argument is unused.
     */
    private fun onPersonalInfoClick(view: View) {
        if (!checkAuthorization()) return

        if (!AddressesManager.isReadyAddress(context)) return

        if (!checkDeliveryMinimum()) return

        // When the footer has reported the promo as applied, the user must press "next" in the
        // dialog before submitOrder runs; otherwise the order proceeds directly.
        if (!promoApplied) {
            submitOrder()
        } else {
            showAttentionFragmentDialog(R.string.promo_not_activated) {
                addButton(R.string.general_good, actionOnClick = goodButtonAction)
                addButton(R.string.general_next, actionOnClick = promoNextButtonAction)
            }
        }
    }

    /**
     * Returns false, after showing a dialog with log-in and go-to-menu buttons, only when the
     * settings require client authorization and the user is not registered; otherwise returns true
     * with no UI.
     */
    private fun checkAuthorization(): Boolean {
        if (SettingsPref.isClientAuthorizationRequired && !UserPref.isUserRegistered()) {
            context.showAttentionDialog(R.string.basket_dialog_title_you_must_be_logged, false) {
                addButton(R.string.general_log_in, actionOnClick = logInButtonAction)
                addButton(R.string.basket_go_to_menu, actionOnClick = goToMenuButtonAction())
            }
            return false
        }

        return true
    }

    /**
     * Only dismisses; shared as the single button of most informational dialogs below.
     */
    private val goodButtonAction = { row: TextView?, buttons: List<Button?>?, dialog: DialogPlus, _: Boolean ->
        dialog.dismiss()
    }

    /**
     * Builds a new lambda on each call. Its text view is passed to onMenuClick, which ignores it.
     */
    private fun goToMenuButtonAction(): (TextView, List<Button>, DialogPlus, Boolean) -> Unit {
        return { textView, buttons, dialog, inProgress ->
            dialog.dismiss()
            onMenuClick(textView)
        }
    }

    private val promoNextButtonAction = { view: TextView, buttons: List<Button?>, dialog: DialogPlus, progress: Boolean ->
        dialog.dismiss()
        submitOrder()
    }

    private val logInButtonAction = { view: TextView, buttons: List<Button?>, dialog: DialogPlus, progress: Boolean ->
        dialog.dismiss()
        ResourceUtils.getNavigator().navigateTo(ScreenFactory.autoAuthorizationScreen, false)
    }

    /**
     * The clicked view is ignored; the action bar is reset before the menu screen opens.
     */
    private fun onMenuClick(view: View) {
        ActionBarController.reset()
        getContextCallbacks()?.openScreen(MenuTypeItem.MENU)
    }

    private fun setupToolbar(view: View) {
        val toolbar = view.findViewById<FSToolbar>(ru.NorneNo.EssentukiShawerma.R.id.basket_toolbar)
        setupToolbar(toolbar)

        // The action is stored in deleteMenuItem as it is added, so its visibility can follow the
        // basket state.
        toolbar.addAction(
            ToolbarAction().apply {
                setIcon(R.drawable.ic_delete_basket)
                setOnClick {
                    confirmClearBasket()
                }
            }.also { deleteMenuItem = it }
        )
    }

    /**
     * Does nothing without a session id (null or empty). Success and error both rebuild the list;
     * the adapter may already be null if the view was destroyed before the callback ran.
     */
    private fun loadClientData() {
        val sessionId: String? = UserPref.sessionId
        if (sessionId.isNullOrEmpty()) return

        norneNoController.execute(ClientCommand(), BaseLoadCallback<ClientResponse?>().apply {
            catchCache = true
            onError = { adapter?.scheduleRebuild() }
            onSuccess = { adapter?.scheduleRebuild() }
        })
    }

    /**
     * Runs on every basket change: visibility first, then offers are reapplied, and applying them
     * rebuilds the list.
     */
    private fun refreshBasket() {
        updateViews()
        applyOffersToBasket()
    }

    /**
     * Stops silently if orderManager refuses. The total handed to the payment screen already
     * accounts for bonusesToPay.
     */
    private fun submitOrder() {
        if (!orderManager.canProcessOrder(context)) return
        AnalyticsTracker.trackSubmitOrder()

        val totalPrice = SumManager.getTotalPrice(basket, bonusesToPay)
        ResourceUtils.getNavigator().navigateTo(ScreenFactory.getPaymentScreen(totalPrice), false)
    }

    // Warns when the basket is still below the free delivery threshold
    private fun checkDeliveryMinimum(): Boolean {
        val minSumForFreeDelivery = DeliveryManager.getMinSumForFreeDelivery()
        val isFreeDelivery = SumManager.isFreeDelivery(basket, bonusesToPay)

        // The warning can only appear when a positive threshold is set, the order is not already
        // free and it is not a pickup order.
        val deliveryIsAvailable = minSumForFreeDelivery > 0 &&
                !isFreeDelivery &&
                !LocationPref.isPickup

        val clearPrice = SumManager.getClearPrice(basket, bonusesToPay)

        // Example: a threshold of 500 and a clear price of 350 give a difference of 150, which is
        // rounded, formatted into the message and returned as false; at 500 or more the method
        // returns true.
        if (deliveryIsAvailable && minSumForFreeDelivery > clearPrice) {
            val difference = PriceFormatter.roundPrice(minSumForFreeDelivery - clearPrice)
            val sDifference = PriceFormatter.formatPrice(difference)
            val resString = ResourceUtils.getString(ru.NorneNo.EssentukiShawerma.R.string.basket_free_delivery)
            val message = String.format(resString, sDifference)

            showAttentionMessageDefaults(message) {
                addButton(ru.NorneNo.EssentukiShawerma.R.string.basket_empty_button, actionOnClick = emptyBasketButtonAction)
                addButton(ru.NorneNo.EssentukiShawerma.R.string.general_next, actionOnClick = nextButtonAction)
            }
            return false
        }

        return true
    }

    /**
     * Lets the user continue to submitOrder despite the delivery warning.
     */
    private val nextButtonAction = { view: TextView?, buttons: List<Button?>?, dialog: DialogPlus, progress: Boolean ->
        dialog.dismiss()
        submitOrder()
    }

    /**
     * Sends the user to the menu only when a text view was passed in.
     */
    private val emptyBasketButtonAction = { view: TextView?, buttons: List<Button?>?, dialog: DialogPlus, progress: Boolean ->
        dialog.dismiss()
        if (view != null) onMenuClick(view)
    }

    /**
     * Read fresh from the basket on each access, so totals follow any change in bonuses.
     */
    private val bonusesToPay: Double
        get() = basket.getBonusesToPay()

    /**
     * Uses the same tag that onDestroyView detaches. When the offers are applied the list is
     * rebuilt, if the adapter still exists.
     */
    private fun applyOffersToBasket() {
        specialOfferManager.applyOffers("BasketFragment") { adapter?.scheduleRebuild() }
    }

    /**
     * The proceed button and clear action show only for a non-empty basket; the empty notice shows
     * only for an empty one.
     */
    private fun updateViews() {
        goToPersonalInfoView?.setVisible(!basket.isEmpty)
        deleteMenuItem?.setVisible(!basket.isEmpty)
        binding.basketEmptyNotify.setVisible(basket.isEmpty)
    }

    /**
     * This and the similar builders below each add one button that only dismisses the dialog.
     */
    private val promoAlreadyAddedDialog: DialogBuilder.() -> Unit = {
        addButton(R.string.general_good, actionOnClick = goodButtonAction)
    }

    /**
     * Empty names are ignored. A name already in the basket shows a dialog and sends no request.
     * Otherwise the promo offer is fetched while progressView shows loading.
     */
    private fun applyPromoCode(promoName: String, progressView: LoadingProgress) {
        if (promoName.isEmpty()) return

        if (basket.havePromoCode(promoName)) {
            showAttentionFragmentDialog(R.string.error_special_offer_promo_code_added) {
                promoAlreadyAddedDialog()
            }

            return
        }

        val command = GetPromoSpecialOfferCommand(promoName)
        val callback = ErrorLoadCallback<GetPromoOfferResponse>()
        callback.progress = progressView
        // Only three error types get a dialog; any other error is shown nothing here.
        callback.onError = { th ->
            if (th is NoInternetException) {
                showAttentionMessageDefaults(ResourceUtils.getString(R.string.error_loading)) {
                    loadingErrorDialog()
                }
            }
            if (th is UserBonusesException) {
                // Client data is reloaded before the bonus message appears, so the list is rebuilt
                // with fresh client data.
                loadClientData()
                showAttentionMessageDefaults(th.message ?: "") {
                    userBonusesErrorDialog()
                }
            }

            if (th is PromocodeNotFindException) {
                showAttentionFragmentDialog(R.string.server_error_172) {
                    promoNotFoundDialog()
                }
            }
        }
        callback.onSuccess = {
            handlePromoOffer(it)
        }
        norneNoController.execute(command, callback)
    }

    private val promoNotFoundDialog: DialogBuilder.() -> Unit = {
        addButton(R.string.general_good, actionOnClick = goodButtonAction)
    }

    private val userBonusesErrorDialog: DialogBuilder.() -> Unit = {
        addButton(R.string.general_good, actionOnClick = goodButtonAction)
    }

    private val loadingErrorDialog: DialogBuilder.() -> Unit = {
        addButton(R.string.general_good, actionOnClick = goodButtonAction)
    }

    /**
     * If the response has no offer or no branch data is cached, "not found" is shown. Otherwise
     * the offer's items are mapped against the branch data before the offer is checked for errors.
     */
    private fun handlePromoOffer(response: GetPromoOfferResponse) {
        val branchData = BranchDataCache.branchData
        val specialOffer = response.data

        if (specialOffer == null || branchData == null) {
            context.showAttentionResDialogDefaults(R.string.error_special_offer_promo_not_found) {
                offerNotFoundDialog()
            }
            return
        }

        BranchUseCase.mapSpecialOffersItems(branchData, listOf(specialOffer))
        val error: SpecialOfferError? = specialOfferManager.isSpecialOfferWork(specialOffer)

        if (error != null) {
            showOfferError(specialOffer, error)
        } else {
            applyPromoOffer(specialOffer)
        }
    }

    private fun showOfferError(specialOffer: SpecialOffer, error: SpecialOfferError) {
        // If no description exists for the error, no dialog is shown.
        val message = specialOfferManager.getOfferErrorDescription(specialOffer, error) ?: return
        showAttentionMessageDefaults(message) {
            offerErrorDialog()
        }
    }

    private val promoAddedDialog: DialogBuilder.() -> Unit = {
        addButton(R.string.general_good, actionOnClick = goodButtonAction)
    }

    private val offerErrorDialog: DialogBuilder.() -> Unit = {
        addButton(R.string.general_good, actionOnClick = goodButtonAction)
    }

    private val offerNotFoundDialog: DialogBuilder.() -> Unit = {
        addButton(R.string.general_good, actionOnClick = goodButtonAction)
    }

    /**
     * The flag is set and the promo is added to the basket before the activity check, so both stay
     * in place even when the context is not a BaseActivity. When the offer manager returns true,
     * tracking and the confirmation dialog are skipped.
     */
    private fun applyPromoOffer(specialOffer: SpecialOffer) {
        specialOffer.offerPromoWork = true
        basket.addPromoCode(specialOffer)

        val activity = context as? BaseActivity ?: return
        if (specialOfferManager.applyOfferAndShowFreeItemsToChoose(activity, specialOffer)) return

        AnalyticsTracker.trackPromoApplied(specialOffer.name, specialOffer.id)
        showAttentionFragmentDialog(R.string.special_offer_promo_code_added) {
            promoAddedDialog()
        }
    }

    /**
     * The clear action is tracked as soon as the confirmation opens, before the user confirms or
     * cancels.
     */
    private fun confirmClearBasket() {
        AnalyticsTracker.trackClearBasket()
        showAttentionFragmentDialog(R.string.basket_clean_confirm) {
            addConfirmButton(actionOnClick = clearBasketConfirmAction)
            addCancelButton(actionOnClick = clearBasketCancelAction)
        }
    }

    /**
     * The basket is cleaned first and the dialog dismissed afterwards.
     */
    private val clearBasketConfirmAction = { view: TextView?, buttons: List<Button?>?, dialog: DialogPlus, progress: Boolean ->
        basket.cleanBasketCompletely(context)
        dialog.dismiss()
    }

    private val clearBasketCancelAction = { view: TextView?, buttons: List<Button?>?, dialog: DialogPlus, progress: Boolean ->
        dialog.dismiss()
    }

    /**
     * Each action logs analytics with the chosen parameter's price and its description (an empty
     * string when null) before the basket changes; onApplyPromo only forwards to applyPromoCode.
     */
    private inner class CartItemListener : BasketItemActionsListener {

        override fun onIncrease(cartItem: CartItem) {
            val price = cartItem.chosenParameter.cost.toPrice()
            val variation = cartItem.chosenParameter.description.orEmpty()

            Analytics.trackAddToBasket(price, variation, cartItem.name)
            basket.incCountById(cartItem)
        }

        override fun onDecrease(cartItem: CartItem) {
            val price = cartItem.chosenParameter.cost.toPrice()
            val variation = cartItem.chosenParameter.description.orEmpty()

            Analytics.trackRemoveFromBasket(price, variation, cartItem.name)
            basket.decCountById(cartItem)
        }

        override fun onRemove(cartItem: CartItem) {
            val price = cartItem.chosenParameter.cost.toPrice()
            val variation = cartItem.chosenParameter.description.orEmpty()

            Analytics.trackRemoveFromBasket(price, variation, cartItem.name)
            basket.removeItemById(cartItem)
        }

        override fun onApplyPromo(promoName: String, progressView: LoadingProgress) {
            applyPromoCode(promoName, progressView)
        }
    }

    /**
     * Only records the footer's promo state for onPersonalInfoClick.
     */
    private inner class FooterListener : BasketFooterListener {
        override fun onPromoChanged(applied: Boolean) {
            promoApplied = applied
        }
    }

    companion object {
        /**
         * Takes no arguments; the fragment needs no bundle state to start.
         */
        fun newInstance(): BasketFragment {
            return BasketFragment()
        }
    }
}
