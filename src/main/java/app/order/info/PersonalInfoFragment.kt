/*
 * Collects the customer's order details through a ProcessOrderView and submits the order. Offline
 * payment sends the order directly, while online and Google Pay payments create a web order and
 * then open a payment screen. The order price comes in as a fragment argument, is passed to the
 * view, and is the fallback purchase amount for analytics when the server returns no sum. After a
 * successful send, both paths save the basket items under the returned order id, clear the basket
 * and the branch cache, and then leave this screen. Phone-format picking and district choice are
 * driven by listeners the view calls back into.
 */
package app.order.info

import android.os.Handler
import android.os.Looper
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.bottomdialog.OnClickDialogAction
import app.bottomdialog.ResourceUtils
import app.bottomdialog.showAttentionDialogDefaults
import app.bottomdialog.showChildListDialog
import app.ui.base.BaseFragment
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.dto.locations.PhoneFormat
import com.norneno.data.dto.payment.Payment
import com.norneno.data.dto.payment.PaymentType
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.GetPromoOfferResponse
import com.norneno.data.ws.response.SendOrderResponse
import com.norneno.data.ws.response.SendWebOrderResponse
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.cache.BranchDataCache
import com.norneno.domain.command.GetPromoSpecialOfferCommand
import com.norneno.domain.command.SendOrderCommand
import com.norneno.domain.command.SendWebOrderCommand
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.exception.NoInternetException
import com.norneno.domain.managers.OrderManager
import com.norneno.domain.managers.WorkManager
import com.norneno.domain.useCase.PayUseCase
import com.norneno.presentation.feature.personalinfo.view.ProcessOrderView
import app.bottomdialog.injectComponent
import actionbar.ActionBarController
import analytics.Analytics
import helpers.OrderItemsHelper
import javax.inject.Inject
import locations.DistrictHelper
import navigation.ActivityResultBus
import navigation.ScreenFactory
import navigation.FragmentNavigator
import query.GeoQuery
import ru.NorneNo.EssentukiShawerma.R

class PersonalInfoFragment : BaseFragment() {
    companion object {
        /**
         * Writes the total to both the shared cachedSum and the arguments bundle, so each call
         * overwrites the value left by any earlier instance.
         */
        fun newInstance(total: Double): PersonalInfoFragment {
            cachedSum = total
            val args = Bundle()
            args.putDouble("EXTRA_ORDER_PRICE", total);
            val fragment = PersonalInfoFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Lives in the companion object, so it is shared by all instances and holds whichever
         * total was passed most recently.
         */
        var cachedSum: Double? = null
    }

    @Inject lateinit var orderManager: OrderManager
    @Inject lateinit var payUseCase: PayUseCase

    private var processOrderView: ProcessOrderView? = null
    private var mOrderPrice = 0.0
    /**
     * Bound to the main looper so that posted scrolls run after the current view update; its
     * pending posts are dropped in onDestroyView.
     */
    private val mMainHandler: Handler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.personal_info_activity, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The posted lambdas capture the view itself, so clearing processOrderView alone would not
        // stop a queued scrollToField; removing the callbacks does.
        mMainHandler.removeCallbacksAndMessages(null)
        processOrderView = null
    }


    override fun onStart() {
        super.onStart()
        val resourceName = getString(R.string.title_info)
        ActionBarController.setTitle(resourceName)

        // Runs on every start, including a return from the district list, so an emptied basket or
        // a failed work check resets navigation at once.
        if (basket.isEmpty || !WorkManager.checkWork(context)) {
            ResourceUtils.router().reset()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        injectComponent()
        checkLocation()
        // The inflated root must itself be a ProcessOrderView; if it is not, the safe cast gives
        // null and every later view call does nothing.
        processOrderView = view as? ProcessOrderView
        processOrderView?.setFlagListListener { showPhoneFormatPicker(it) }


        val args = arguments
        // Missing arguments or a missing key both give 0.0, because getDouble defaults to 0.0.
        val orderPrice = args?.getDouble("EXTRA_ORDER_PRICE") ?: 0.0
        this.mOrderPrice = orderPrice

        processOrderView?.setOrderPrice(orderPrice)

        processOrderView?.setListener(object : ProcessOrderView.ProcessOrderListener {
            override fun onOrderPayment(order: GeoQuery, payment: Payment) {
                // Picks the submit path from the payment type: OFFLINE uses the plain order
                // command, and ONLINE and GOOGLE_PAY use the web order that needs a payment step.
                when (payment.type) {
                    PaymentType.OFFLINE -> sendOrder(order)
                    PaymentType.ONLINE, PaymentType.GOOGLE_PAY -> sendWebOrder(order, payment)
                }
            }
        })
        processOrderView?.setSelectUserAddressListener { }
        processOrderView?.setSelectPickupAddressListener { }
        processOrderView?.setSelectLocationListener {
            // Subscribes before navigating so the list screen's result under the same key is
            // caught. Only a Boolean true refreshes the view, and if the order can no longer be
            // processed the user is sent back to the basket.
            ActivityResultBus.subscribe(this, "REQUEST_DISTRICT") { result ->
                if (result is Boolean && result) {
                    processOrderView?.refresh()
                    if (!orderManager.canProcessOrder(context)) {
                        getContextCallbacks()?.openScreen(MenuTypeItem.BASKET, true)
                    }
                }
            }

            val city = LocationPref.city
            val districts = city?.districts
            val locationModels = districts?.map(DistrictHelper::toLocationModel) ?: listOf()
            // True if any district has polygon coordinates; for example, three districts with
            // coordinates on one gives true, and a null city gives false with an empty list.
            val hasPolygons = districts?.any { it.polygons?.coordinates != null } ?: false

            ResourceUtils.router().navigateTo(
                ScreenFactory.listScreen(
                    ResourceUtils.getString(R.string.location_district),
                    ArrayList(locationModels),
                    "REQUEST_DISTRICT",
                    true,
                    hasPolygons
                ),
                false
            )
        }

    }


    private fun sendOrder(order: GeoQuery) {
        Analytics.trackOrderStart()
        val command = SendOrderCommand(order)

        val callback = ErrorLoadCallback<SendOrderResponse>()
        callback.setProgress(processOrderView)
        // Only NoInternetException is acted on here: it offers a resend that calls sendOrder again
        // with the same order.
        callback.setOnError { e ->
            if (e is NoInternetException) {
                Analytics.trackNoInternet()
                payUseCase.showResendDialog { sendOrder(order) }
            }
        }
        callback.setOnSuccess { sendOrderResponse ->
            if (sendOrderResponse.isError) {
                payUseCase.showSentFailDialog()
            } else {
                val sumToPay = sendOrderResponse.sumToPay
                val orderId = sendOrderResponse.orderId

                // When the server sends no sumToPay, the price from the arguments is reported
                // instead.
                Analytics.trackPurchase(sumToPay ?: mOrderPrice, LocationPref.currencyCode)

                // Items must be saved before clear(true) empties basket.items; this path converts
                // the order id with toString.
                OrderItemsHelper.saveOrderItems(
                    basket.items,
                    orderId.toString()
                )
                basket.clear(true)

                BranchDataCache.clear()

                payUseCase.showSuccessDialog(false, sendOrderResponse.messageSettings)
                getContextCallbacks()?.openScreen(MenuTypeItem.ORDER_HISTORY, true)
            }
        }
        norneNoController.execute(command, callback)
    }

    private fun sendWebOrder(order: GeoQuery, payment: Payment) {
        Analytics.trackWebOrderStart()
        val command = SendWebOrderCommand("new", order)

        val callback = ErrorLoadCallback<SendWebOrderResponse>()
        callback.setProgress(processOrderView)
        // Only success is handled in this path; an error response again shows the fail dialog and
        // returns before the basket is touched.
        callback.setOnSuccess { sendWebOrderResponse ->
            if (sendWebOrderResponse.isError) {
                payUseCase.showSentFailDialog()
                return@setOnSuccess
            }

            val sumToPay = sendWebOrderResponse.sumToPay
            val orderId = sendWebOrderResponse.orderId

            Analytics.trackPurchase(sumToPay ?: mOrderPrice, LocationPref.currencyCode)

            OrderItemsHelper.saveOrderItems(
                basket.items,
                orderId
            )
            basket.clear(true)

            BranchDataCache.clear()

            // The payment screen receives the new order id and the chosen payment so payment can
            // finish there.
            FragmentNavigator.navigate(ResourceUtils.router(), ScreenFactory.paymentScreen(orderId, payment))
        }
        norneNoController.execute(command, callback)
    }

    private fun checkPromoOffers() {
        // Each offer with a promo code gets its own request, and offers without a code are
        // skipped. A request error, missing data or an offer that is no longer visible removes
        // that promo and shows a dialog, so several failing offers show several dialogs.
        val offers = basket.getPromoOffers(false)
        for (promoOffer in offers) {
            val promoCode = promoOffer.promoCode
            if(promoCode==null) continue
            val command = GetPromoSpecialOfferCommand(promoCode)
            val callback = BaseLoadCallback<GetPromoOfferResponse>()
            callback.setOnError {
                context.showAttentionDialogDefaults(R.string.error_promo_was_changed_deleted, action = { })
                basket.removePromoCode(promoOffer)
            }
            callback.setOnSuccess { promoOfferResponse ->
                if (promoOfferResponse.data == null || !promoOffer.isItVisible()) {
                    context.showAttentionDialogDefaults(
                        R.string.error_promo_was_changed_deleted,
                        action = { }
                    )
                    basket.removePromoCode(promoOffer)
                }
            }
            norneNoController.execute(command, callback)
        }
    }

    /**
     * Pushes the stored user address into the view, refreshes it, and then checks the basket's
     * promo offers again.
     */
    fun updateUserAddress() {
        processOrderView?.setUserAddress(UserPref.userAddress)
        processOrderView?.refresh()
        checkPromoOffers()
    }

    private fun showPhoneFormatPicker(name : TextDataModelName?) {
        // Returns without a dialog when no phone formats are stored.
        val phoneFormats = LocationPref.phoneFormats ?: return

        val formats = ArrayList<PhoneFormat>()
        // Copies the formats into an ArrayList sorted by ascending id for the dialog.
        phoneFormats.sortedBy { it.id }.forEach { formats.add(it) }

        val listener = PhoneFormatSelection(name)
        val cancelListener = { }
        // Preselects the format already set on the field being edited; any other field name gives
        // null, so nothing is preselected.
        val selectedId = when(name){
            TextDataModelName.RECIPIENT_PHONE_NUMBER -> processOrderView?.getRecipientPhoneFormatId()
            TextDataModelName.SENDER_PHONE_NUMBER -> processOrderView?.getSenderPhoneFormatId()
            else ->null}

        val selected = formats.firstOrNull { it.id == selectedId }

        showChildListDialog(this,  formats, selected, cancelListener, listener)
    }


    /**
     * Any model name other than RECIPIENT_PHONE_NUMBER, null included, updates the sender field.
     */
    private inner class PhoneFormatSelection(private val modelName: TextDataModelName?) : OnClickDialogAction<PhoneFormat> {

        override fun onAction(cancel: Boolean, obj: PhoneFormat?) {
            if (cancel || obj == null) return

            if (modelName === TextDataModelName.RECIPIENT_PHONE_NUMBER) {
                processOrderView?.also {
                    it.setRecipientPhoneFormatId(obj.id)

                    // Posted so that the scroll runs after the new format id has been applied to
                    // the field.
                    mMainHandler.post {
                        it.scrollToField(TextDataModelName.RECIPIENT_PHONE_NUMBER)
                    }
                }
            } else {
                processOrderView?.also {
                    it.setSenderPhoneFormatId(obj.id)
                    mMainHandler.post {
                        it.scrollToField(TextDataModelName.SENDER_PHONE_NUMBER)
                    }
                }
            }
        }
    }

    /**
     * Hands this fragment to the component so that orderManager and payUseCase are set.
     */
    override fun injectComponent(appComponent: AppComponent) = appComponent.inject(this)
}
