/*
 * Shows the user's order history as a paged list and lets an unpaid order be paid from it.
 * onCreateView creates the adapter, and onViewCreated wires its listeners and requests the first
 * page. loadOrderHistory and loadMoreOrders send commands through norneNoController and put the
 * results into both the adapter and OrderRepository. Payments go through payByType to a web or D3S
 * screen, whose result comes back on ActivityResultBus, or to Google Pay, whose result comes back
 * through onPaymentActivityResult. Both paths end in PayUseCase calls with payListener, which
 * reloads the history. The paymentInProgress flag is shared with the progress methods so the
 * overlay stays up for the whole payment.
 */
package history

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import actionbar.ActionBarController
import analytics.Analytics
import app.bottomdialog.BundleUtils
import app.bottomdialog.ColorUtils
import app.bottomdialog.Router
import app.bottomdialog.hide
import app.bottomdialog.show
import app.bottomdialog.showAttentionResDialogDefaults
import app.bottomdialog.showAttentionTextDialogDefaults
import app.history.adapter.HistoryOrderAdapter
import app.widget.LoadingProgress
import app.sync.OrderSync
import app.ui.base.ToolbarFragment
import app.ui.binding.HistoryBinding
import app.ui.orderdetails.OrderRepository
import com.norneno.data.dto.history.Order
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.dto.payment.D3S
import com.norneno.data.dto.payment.Payment
import com.norneno.data.dto.payment.PaymentType
import com.norneno.data.dto.payment.UrlBack
import com.norneno.data.pref.LocationPref
import com.norneno.data.ws.response.OrderHistoryResponse
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.command.GetOrderHistoryCommand
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.exception.NoInternetException
import com.norneno.domain.googlepay.GooglePayManager
import com.norneno.domain.googlepay.GooglePayStatus
import com.norneno.domain.useCase.PayUseCase
import com.norneno.presentation.base.view.layoutManager.FSStaggeredGridLayoutManager
import javax.inject.Inject
import navigation.ActivityResultBus
import navigation.ScreenFactory
import ru.NorneNo.EssentukiShawerma.R
import webpayment.WebPaymentFragment

class HistoryListFragment : ToolbarFragment(), LoadingProgress {

    @Inject
    lateinit var payUseCase: PayUseCase

    private var adapter: HistoryOrderAdapter? = null
    private var layoutManager: FSStaggeredGridLayoutManager? = null
    /**
     * Set to true by the listener's showProgress and recheck, and cleared by result and resultGP.
     * While it is true, hideProgress keeps the progress overlay visible.
     */
    private var paymentInProgress = false
    /**
     * Only valid between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!
    private var _binding: HistoryBinding? = null

    /**
     * Written by loadOrderHistory on every load. The first load passes true, so the overlay
     * appears. reloadHistory passes false by default, so a pull-to-refresh shows only the swipe
     * indicator.
     */
    private var showProgress: Boolean = true

    /**
     * A getter, so each access builds a new listener object bound to this fragment.
     */
    private val payListener: PayUseCase.Listener
        get() = object : PayUseCase.Listener {

            // Whatever the outcome, the payment state is cleared and the history is reloaded so
            // the order shows its current payment status.
            override fun result(success: Boolean) {
                paymentInProgress = false
                hideProgress()
                reloadHistory()
            }

            override fun d3s(d3s: D3S) {
                payWithD3s(d3s)
            }

            // Only a successful Google Pay result goes on to the transaction status check; a
            // failure just ends the progress.
            override fun resultGP(success: Boolean, orderId: String) {
                paymentInProgress = false
                hideProgress()
                if (success) checkTransactionStatus(orderId)
            }

            override fun showProgress() {
                paymentInProgress = true
                this@HistoryListFragment.showProgress()
            }

            override fun hideProgress() {
                this@HistoryListFragment.hideProgress()
            }

            // Marks a payment as still running without showing the overlay.
            override fun recheck() {
                paymentInProgress = true
            }
        }

    /**
     * Orders without an id are ignored. The subscription is made before navigating so the details
     * screen can ask for a refresh; only a Boolean true reloads the list.
     */
    private fun openOrderDetails(order: Order) {
        val orderId = order.id ?: return

        ActivityResultBus.subscribe(this, "HistoryOrderDetailsFragment") { isRefresh ->
            if (isRefresh is Boolean && isRefresh) reloadHistory()
        }

        Router.getInstance().navigateToScreenFactory(ScreenFactory.orderDetails(orderId), false)
    }

    private fun checkTransactionStatus(orderId: String) {
        payUseCase.checkTransactionStatus(TAG, orderId, payListener)
    }

    private fun retryPayment(orderId: String) {
        // Looks the order up among the items the adapter currently holds. If it is no longer
        // loaded or has no payment, nothing happens, and the retry always goes through the web
        // payment path.
        val order = adapter?.items?.filterIsInstance<Order>()?.firstOrNull { it.id == orderId } ?: return
        val payment = order.payment ?: return
        payWithUrl(orderId, payment)
    }

    private fun subscribePaymentResult() {
        // Called before each navigation to the web or D3S payment screen. On success with an order
        // id, the transaction status is checked; on success without one, the success dialog is
        // shown directly. On failure, only a null id is skipped, and any other id gets the fail
        // dialog with a retry.
        ActivityResultBus.subscribe(this, "RESULT_PAYMENT") { data ->
            val result = data as? WebPaymentFragment.PaymentResult ?: return@subscribe
            val orderId = result.orderId

            if (result.isSuccess) {
                if (!orderId.isNullOrEmpty()) checkTransactionStatus(orderId)
                else payUseCase.showSuccessDialog(true, null)
            } else {
                if (orderId == null) return@subscribe
                payUseCase.showFailPayDialog { retryPayment(orderId) }
            }
        }
    }

    private fun loadOrderHistory(showProgress: Boolean = true) {
        this@HistoryListFragment.showProgress = showProgress
        // The adapter stays disabled until a successful response re-enables it.
        adapter?.enabled = false

        // The history is asked from its start, however many pages the list holds; with no adapter
        // the command stays null and no request is sent.
        val command = adapter?.let { GetOrderHistoryCommand(null, 0) }

        val callback = ErrorLoadCallback<OrderHistoryResponse>()
        // Lets the callback drive this fragment's showProgress and hideProgress.
        callback.progress = this@HistoryListFragment
        callback.setOnPreExecute {
            binding.historyOrderList.show()
            binding.emptyImageHistoryContainer.hide()
        }

        callback.setOnError { throwable ->
            val errorText = R.string.error_loading_history
            // Only a missing connection produces a visible error, as a dialog plus the empty
            // state; other errors leave the list as it is.
            if (throwable is NoInternetException) {
                showErrorAndEmpty(errorText)
            }
        }

        callback.setOnSuccess {
            adapter?.enabled = true
            val orders = it.orders
            // An empty list switches to the empty state. A null list falls into the else branch
            // and is passed on unchanged.
            if (orders != null && orders.isEmpty()) {
                showEmptyState()
                adapter?.clearItems()
            } else {
                OrderRepository.saveOrders(it.orders)
                adapter?.setItems(it.orders)
            }
        }

        command?.let {
            norneNoController.execute(it, callback)
        }
    }

    /**
     * Triggered by the adapter's load-more listener. Without an order or an adapter, no request is
     * sent.
     */
    private fun loadMoreOrders(order: Order?) {
        order ?: return

        // The command takes the given order's id and the number of items already held, for example
        // 20 loaded items give GetOrderHistoryCommand(order.id, 20).
        val command = adapter?.getDataCount()?.let { GetOrderHistoryCommand(order.id, it) }

        // No progress is attached here, so paging never shows the overlay or touches the swipe
        // indicator.
        val callback = ErrorLoadCallback<OrderHistoryResponse>()
        callback.setOnError { throwable ->
            val errorText = R.string.error_loading
            if (throwable is NoInternetException) {
                context.showAttentionTextDialogDefaults(
                    getString(errorText),
                    action = {}
                )
            }
        }

        callback.setOnSuccess {
            OrderRepository.saveOrders(it.orders)
            adapter?.appendItems(it.orders)
        }

        command?.let {
            norneNoController.execute(it, callback)
        }
    }

    private fun payByType(orderId: String, payment: Payment) {
        // Only online and Google Pay payments start anything; every other type is ignored.
        when (payment.type) {
            PaymentType.ONLINE -> payWithUrl(orderId, payment)
            PaymentType.GOOGLE_PAY -> payWithGooglePay(orderId, payment)
            else -> {}
        }
    }

    private fun handleArguments() {
        val orderId = arguments?.getString(KEY_ORDER_ID) ?: return
        // Each key is removed once read, so a later call of onViewCreated does not start the same
        // payment again. If the payment is missing, the order id has already been removed and
        // nothing is paid.
        arguments?.remove(KEY_ORDER_ID)

        val payment: Payment = arguments?.let { BundleUtils.getSerializable(it, KEY_PAYMENT, Payment::class) } ?: return
        arguments?.remove(KEY_PAYMENT)

        payByType(orderId, payment)
    }

    private fun payWithUrl(orderId: String, payment: Payment) {
        // Without a return URL no screen is opened and no result subscription is made.
        val urlBack: UrlBack = payment.urlBack ?: return

        subscribePaymentResult()
        Router.getInstance().navigateToScreenFactory(ScreenFactory.payByUrl(orderId, urlBack), false)
    }

    private fun payWithGooglePay(orderId: String, payment: Payment) {
        val merchantId = payment.merchantId ?: return
        val gateway = payment.gateway ?: return
        // The outcome is handled later by onPaymentActivityResult; nothing is started if the
        // merchant id or gateway is missing.
        GooglePayManager.reqPayment(
            requireHostActivity(),
            LocationPref.currencyCode,
            merchantId,
            gateway,
            REQUEST_CODE_GOOGLE_PAY,
            orderId
        )
    }

    private fun payWithD3s(d3s: D3S) {
        subscribePaymentResult()
        Router.getInstance().navigateToScreenFactory(ScreenFactory.payByD3s(d3s), false)
    }

    private fun showEmptyState() {
        binding.historyOrderList.hide()
        binding.emptyImageHistoryContainer.show()
    }

    private fun showErrorAndEmpty(text: Int) {
        context.showAttentionResDialogDefaults(text, action = {})
        showEmptyState()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = HistoryBinding.inflate(inflater, container, false)
        adapter = HistoryOrderAdapter()
        return binding.root
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        layoutManager?.updateSpans()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detach the adapter once the list has finished its pending work
        val orderList = binding.historyOrderList
        orderList.post {
            orderList.adapter = null
        }
        adapter = null
        _binding = null
        layoutManager = null
        // Releases the PayUseCase work registered under TAG by checkTransactionStatus and
        // sendOrderRequestGP.
        payUseCase.detach(TAG)
    }

    override fun onStart() {
        super.onStart()
        ActionBarController.setTitle(getString(R.string.side_orders))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = binding.historyToolbar
        setupToolbar(toolbar)

        binding.swipeRefresh.setColorSchemeColors(*ColorUtils.getRefreshColors(context))

        layoutManager = FSStaggeredGridLayoutManager(context, 1)
        binding.historyOrderList.layoutManager = layoutManager

        // A refresh reloads without the overlay, because reloadHistory defaults showProgress to
        // false.
        binding.swipeRefresh.setOnRefreshListener {
            reloadHistory()
        }

        adapter?.apply {
            listener = { orderDetails ->
                openOrderDetails(orderDetails)
            }

            setLoadMoreListener { order ->
                loadMoreOrders(order as Order?)
            }

            mapClickListener = { }

            payClickListener = { orderId, payment ->
                payByType(orderId, payment)
            }
        }

        binding.historyOrderList.adapter = adapter
        val emptyButtonListener = View.OnClickListener {
            ActionBarController.reset()

            getContextCallbacks()?.openMenu(MenuTypeItem.MENU)
        }
        binding.emptyNotify.setTexts(R.string.history_empty_title, R.string.basket_empty_button)
        binding.emptyNotify.setOnButtonClickListener(emptyButtonListener)
        // The first page is requested only while the adapter holds no data. Any pending payment
        // from the arguments starts after that request.
        if (adapter?.getDataCount() == 0)
            loadOrderHistory()

        handleArguments()
    }

    /**
     * Clears the cached orders before loading again, then also triggers OrderSync.refresh.
     */
    fun reloadHistory(showProgress: Boolean = false) {
        Analytics.trackHistoryReload()
        OrderRepository.clear()
        loadOrderHistory(showProgress)

        OrderSync.refresh(context)
    }

    fun onPaymentActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A null status means GooglePayManager did not produce a result for this call, and nothing
        // more is done.
        val status = GooglePayManager.holdResult(requestCode, resultCode, data)
            ?: return

        if (status == GooglePayStatus.GOOGLE_PAY_CANCELLED) return

        // The order id and token are read from GooglePayManager, where the preceding holdResult
        // call is expected to have stored them.
        payUseCase.sendOrderRequestGP(TAG, GooglePayManager.orderId, GooglePayManager.token, payListener)
    }

    override fun hideProgress() {
        // The swipe indicator always stops, but the overlay is hidden only when no payment is
        // running.
        if (binding.swipeRefresh.isRefreshing) {
            binding.swipeRefresh.isRefreshing = false
        }

        if (!paymentInProgress) {
            binding.progressView.root.hide()
        }
    }

    override fun showProgress() {
        // The overlay appears only for loads that asked for it or while a payment is in progress.
        if (showProgress || paymentInProgress) {
            binding.progressView.root.show()
        }
    }

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    companion object {
        private const val TAG = "HistoryListFragment"
        private const val KEY_ORDER_ID = "KEY_ORDER_ID"
        private const val KEY_PAYMENT = "KEY_PAYMENT"
        private const val REQUEST_CODE_GOOGLE_PAY = 77

        fun createFragment(): HistoryListFragment = HistoryListFragment()

        /**
         * Builds a history screen that starts paying the given order as soon as its view is
         * created, through handleArguments.
         */
        fun newPaymentFragment(orderId: String, payment: Payment): HistoryListFragment {
            val args = Bundle()
            args.putString(KEY_ORDER_ID, orderId)
            args.putSerializable(KEY_PAYMENT, payment)

            val fragment = HistoryListFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
