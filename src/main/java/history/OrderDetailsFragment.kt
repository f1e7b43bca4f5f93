/*
 * Shows one order from history and wires its repeat, feedback, cancel and pay actions. newInstance
 * stores only the order id. On each load the order is re-read from OrderRepository, mapped against
 * cached or freshly loaded branch data, and bound to the OrderDetailsView root. Paying either
 * opens a browser screen, whose outcome comes back through ActivityResultBus under
 * "RESULT_PAYMENT" and leads to a transaction status check, or starts Google Pay. The status
 * listener may open a D3S browser step or reload the order, and cancel and refresh run commands
 * through norneNoController and then reload.
 */
package history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.feedback.OrderFeedback
import com.norneno.data.dto.history.Order
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.dto.payment.D3S
import com.norneno.data.dto.payment.Payment
import com.norneno.data.dto.payment.PaymentType
import com.norneno.data.pref.LocationPref
import com.norneno.data.ws.response.BranchDataResponse
import com.norneno.data.ws.response.CancelOrderResponse
import com.norneno.data.ws.response.CompleteResponse
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.cache.BranchDataCache
import com.norneno.domain.command.CancelOrderCommand
import com.norneno.domain.command.UpdateOrderHistoryCommand
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.exception.NoInternetException
import com.norneno.domain.googlepay.GooglePayManager
import com.norneno.domain.managers.WorkManager
import com.norneno.domain.managers.menu.FoodBasketManager
import com.norneno.domain.useCase.BranchUseCase
import com.norneno.domain.useCase.PayUseCase
import com.norneno.presentation.base.view.toolbar.FSToolbar
import app.ui.base.BaseFragment
import actionbar.ActionBarController
import analytics.Analytics
import analytics.ErrorEvents
import app.bottomdialog.ListUtils
import app.bottomdialog.ResourceUtils
import app.bottomdialog.showAttentionFragmentDialogDefaults
import app.bottomdialog.showAttentionResDialogDefaults
import app.bottomdialog.showAttentionTextDialogDefaults
import app.bottomdialog.showErrorDialogDefaults
import app.ui.orderdetails.OrderMapper
import app.ui.orderdetails.OrderRepository
import basket.ui.OrderDetailsView
import ui.dialog.actionButton
import ui.dialog.closeButton
import ui.dialog.okButton
import navigation.ActivityResultBus
import navigation.ScreenFactory
import webpayment.WebPaymentFragment
import ru.NorneNo.EssentukiShawerma.R
import javax.inject.Inject

/**
 * Argument key under which newInstance stores the order id and loadOrderFromArguments reads it
 * back.
 */
private const val EXTRA_ORDER = "EXTRA_ORDER"
/**
 * Tag given to branchUseCase when loading and detaching, and key under which the cancel result is
 * posted.
 */
private const val SCREEN_NAME = "HistoryOrderDetailsFragment"

class OrderDetailsFragment : BaseFragment() {

    companion object {
        /**
         * Only the id is passed, so OrderRepository must already hold the order when the view is
         * created, or the screen exits at once.
         */
        fun newInstance(orderId: String): OrderDetailsFragment {
            val fragment = OrderDetailsFragment()
            val args = Bundle()
            args.putString(EXTRA_ORDER, orderId)
            fragment.arguments = args
            return fragment
        }
    }

    @Inject lateinit var branchUseCase: BranchUseCase
    @Inject lateinit var payUseCase: PayUseCase

    /**
     * Nullable so onDestroyView can clear it; every use goes through ?., so callbacks that arrive
     * after the view is gone skip the view calls.
     */
    private var contentView: OrderDetailsView? = null
    /**
     * Written only by the payment listener: true while a status check or recheck is running, false
     * once a result arrives.
     */
    private var progressVisible = false

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_history_details, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        contentView = null
        // Releases the tag used by the updateBranchData calls in loadOrderFromArguments and
        // repeatOrderWithBranchData.
        branchUseCase.detach(SCREEN_NAME)
    }

    override fun onStart() {
        super.onStart()
        ActionBarController.setTitle(getString(R.string.title_history_details))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The inflated layout's root must be an OrderDetailsView, or this cast throws.
        contentView = view as OrderDetailsView
        view.findViewById<FSToolbar>(R.id.history_details_toolbar)
            .setNavigationClickListener { ResourceUtils.getRouter().exit() }
        loadOrderFromArguments()
    }

    /**
     * Runs again on every reload, so the click handlers are set with the newly mapped order each
     * time.
     */
    private fun bindOrderActions(order: Order) {
        contentView?.bind(order)
        contentView?.setRepeatClick { Analytics.repeatOrderClick(); repeatOrder(order) }
        contentView?.setWriteFeedback { Analytics.writeFeedbackClick(); openFeedback(order) }
        contentView?.setCancelClick { Analytics.cancelOrderClick(); cancelOrder(order) }
        contentView?.setPayClick { Analytics.payOrderClick(); payOrder(order) }
    }

    private fun repeatOrder(order: Order) {
        // Repeating goes ahead only while WorkManager reports it is working; otherwise an error
        // dialog is shown and the basket stays as it is.
        if (WorkManager.isWorking()) {
            repeatOrderWithBranchData(order)
        } else {
            showErrorDialogDefaults()
        }
    }

    private fun cancelOrder(order: Order) {
        // Without an id nothing happens.
        val orderId = order.id ?: return
        val command = CancelOrderCommand(orderId)
        val callback = ErrorLoadCallback<CancelOrderResponse>()
        callback.setProgress(contentView)
        // The success flag is posted to ActivityResultBus under SCREEN_NAME in either case; only a
        // successful cancel leads to refreshOrder and a reload.
        callback.setOnSuccess { response ->
            ActivityResultBus.sendResult(this, SCREEN_NAME, response.isSuccess)
            if (response.isSuccess) {
                refreshOrder(orderId)
            }
        }
        // Only NoInternetException is handled: an analytics event is logged and a dialog is shown
        // whose action leaves the screen.
        callback.setOnError { throwable ->
            if (throwable is NoInternetException) {
                ErrorEvents.cancelOrderFailed()
                showAttentionFragmentDialogDefaults(R.string.error_cancel_order) {
                    ResourceUtils.getRouter().exit()
                }
            }
        }
        norneNoController.execute(command, callback)
    }

    private fun openFeedback(order: Order) {
        val orderNumber = order.number ?: return
        // Both number and id are required. The feedback is stored in OrderRepository before the
        // reviews menu is opened.
        val orderId = order.id ?: return
        val orderFeedback = OrderFeedback(orderId, orderNumber, order.date)
        OrderRepository.saveFeedback(orderFeedback)
        getContextCallbacks()?.openMenuType(MenuTypeItem.REVIEWS)
    }

    private fun checkTransactionStatus(orderId: String) {
        // The listener from createPayListener receives the D3S, progress and result callbacks for
        // this check.
        payUseCase.checkTransactionStatus("HistoryListFragment", orderId, createPayListener())
    }

    private fun payOrder(order: Order) {
        val orderId = order.id ?: return
        val payment = order.payment ?: return
        payByType(orderId, payment)
    }

    /**
     * Retry path from the failed-payment dialog: the order is looked up again by id and retried
     * through payWithUrl.
     */
    private fun payOrderById(orderId: String) {
        val order = OrderRepository.find(orderId) ?: return
        val payment = order.payment ?: return
        payWithUrl(orderId, payment)
    }

    private fun payByType(orderId: String, payment: Payment) {
        // Only ONLINE and GOOGLE_PAY start a payment; any other type is ignored.
        when (payment.type) {
            PaymentType.ONLINE -> payWithUrl(orderId, payment)
            PaymentType.GOOGLE_PAY -> payWithGooglePay(orderId, payment)
            else -> Unit
        }
    }

    private fun payWithGooglePay(orderId: String, payment: Payment) {
        // A missing merchant id or gateway stops the request without any message.
        val merchantId = payment.merchantId ?: return
        val gateway = payment.gateway ?: return
        GooglePayManager.reqPayment(
            requireHostActivity(),
            LocationPref.currencyCode,
            merchantId,
            gateway,
            77,
            orderId
        )
    }

    private fun payWithUrl(orderId: String, payment: Payment) {
        val urlBack = payment.urlBack ?: return
        // The listener is registered before navigating, so the browser screen's result reaches
        // this fragment.
        registerPaymentResultListener()
        ResourceUtils.getRouter().navigateTo(ScreenFactory.getBrowser(orderId, urlBack), false)
    }

    private fun startD3sPayment(d3s: D3S) {
        registerPaymentResultListener()
        ResourceUtils.getRouter().navigateTo(ScreenFactory.getBrowserD3S(d3s), false)
    }

    private fun registerPaymentResultListener() {
        // Success with an id leads to a status check, and success without an id shows the success
        // dialog directly. Failure with an id shows the fail dialog, whose retry calls
        // payOrderById; failure without an id does nothing.
        ActivityResultBus.subscribe(this, "RESULT_PAYMENT") {
            val paymentResult = it as? WebPaymentFragment.PaymentResult ?: return@subscribe
            val orderId = paymentResult.orderId
            if (paymentResult.isSuccess) {
                if (!orderId.isNullOrEmpty()) {
                    checkTransactionStatus(orderId)
                } else {
                    payUseCase.showSuccessDialog(true, null)
                }
            } else {
                if (orderId == null) return@subscribe
                payUseCase.showFailPayDialog { payOrderById(orderId) }
            }
        }
    }

    private fun createPayListener(): PayUseCase.Listener {
        return object : PayUseCase.Listener {
            /**
             * Opens the D3S browser step, which registers the payment result listener again, so
             * its outcome feeds back into checkTransactionStatus.
             */
            override fun d3s(d3s: D3S) {
                startD3sPayment(d3s)
            }

            override fun hideProgress() {
            }

            override fun recheck() {
                progressVisible = true
            }

            /**
             * The order is reloaded whatever isOrderPayed says, so the view shows the updated
             * state.
             */
            override fun result(isOrderPayed: Boolean) {
                progressVisible = false
                hideProgress()
                loadOrderFromArguments()
            }

            /**
             * Google Pay result: only success starts a status check for that order id.
             */
            override fun resultGP(success: Boolean, orderId: String) {
                progressVisible = false
                hideProgress()
                if (success) {
                    checkTransactionStatus(orderId)
                }
            }

            override fun showProgress() {
                progressVisible = true
            }
        }
    }

    /**
     * Runs UpdateOrderHistoryCommand, then reloads from OrderRepository when the response reports
     * success; a missing connection shows a dialog with only a close button.
     */
    private fun refreshOrder(orderId: String) {
        val callback = ErrorLoadCallback<CompleteResponse>()
        callback.setOnError { throwable ->
            if (throwable is NoInternetException) {
                context.showAttentionTextDialogDefaults(getString(R.string.error_loading)) {
                    closeButton { }
                }
            }
        }
        callback.setOnSuccess { complete ->
            if (complete.isSuccess) {
                loadOrderFromArguments()
            }
        }
        val command = UpdateOrderHistoryCommand(orderId)
        norneNoController.execute(command, callback)
    }

    private fun loadOrderFromArguments() {
        // If no order is found for the stored id, the screen closes instead of binding.
        val orderId = arguments?.getString(EXTRA_ORDER)
        val order = OrderRepository.find(orderId)
        if (order == null) {
            ResourceUtils.getRouter().exit()
            return
        }
        // Cached branch data is mapped at once; otherwise it is loaded with progress on
        // contentView and mapped in the success callback, with no error handler set here.
        val branchData = BranchDataCache.getBranchData()
        if (branchData == null) {
            val callback = ErrorLoadCallback<BranchDataResponse>()
            callback.setProgress(contentView)
            callback.setOnSuccess { response ->
                val mappedOrder = OrderMapper.map(response, order)
                bindOrderActions(mappedOrder)
            }
            branchUseCase.updateBranchData(callback, SCREEN_NAME)
        } else {
            val mappedOrder = OrderMapper.map(branchData, order)
            bindOrderActions(mappedOrder)
        }
    }

    private fun repeatOrderWithBranchData(order: Order) {
        // Same cache-or-load pattern as loadOrderFromArguments, with the basket as the target.
        val branchData = BranchDataCache.getBranchData()
        if (branchData != null) {
            addOrderFoodsToBasket(order, branchData)
        } else {
            val callback = ErrorLoadCallback<BranchDataResponse>()
            callback.setProgress(contentView)
            callback.setOnSuccess { response -> addOrderFoodsToBasket(order, response) }
            branchUseCase.updateBranchData(callback, SCREEN_NAME)
        }
    }

    //////////////////// BASKET REPEAT ORDER ////////

    private fun addOrderFoodsToBasket(order: Order, branchData: BranchDataResponse) {
        val idsMissing = ArrayList<String>()
        // idsMissing is passed in to be filled by getFoodsFromCartOrder; the returned list holds
        // what can be added.
        val foodsForBasket = FoodBasketManager.getFoodsFromCartOrder(order.cartOrder, idsMissing, branchData)

        // When any ids are missing, the user must confirm with OK before the remaining foods are
        // added; closing the dialog another way adds nothing.
        if (ListUtils.isNotEmpty(idsMissing)) {
            val errorMessages = ResourceUtils.getString(R.string.error_items_are_missing)
            // joinToString uses ", ", so the ids ["12", "40"] fill the format's placeholder as
            // "12, 40".
            val error = String.format(errorMessages, idsMissing.joinToString())
            context.showAttentionTextDialogDefaults(error) {
                okButton { addFoodsToBasket(branchData, foodsForBasket) }
            }
        } else {
            addFoodsToBasket(branchData, foodsForBasket)
        }
    }

    private fun addFoodsToBasket(branchData: BranchDataResponse, foodsForBasket: List<CartItem>) {
        // An empty result leaves the basket unchanged and offers to go to the menu.
        if (foodsForBasket.isEmpty()) {
            context.showAttentionResDialogDefaults(R.string.error_incorrect_basket) {
                actionButton(R.string.general_go_to_menu) { ResourceUtils.getRouter().exit() }
                closeButton { }
            }
        } else {
            // Сбрасываем проверку акций через API
            branchData.specialOffers?.forEach { it.setApiChecked(false) }

            // The basket is cleared first, so the repeated order replaces the current contents
            // instead of merging with them.
            basket.clear()
            foodsForBasket.forEach { basket.addItem(it) }

            context.showAttentionResDialogDefaults(R.string.basket_order_added_to) {
                actionButton(R.string.general_go_to_menu) { ResourceUtils.getRouter().exit() }
                // Checkout first leaves this screen, then opens the basket menu.
                actionButton(R.string.general_checkout) {
                    ResourceUtils.getRouter().exit()
                    getContextCallbacks()?.openMenuType(MenuTypeItem.BASKET)
                }
                closeButton { }
            }
        }
    }
}
