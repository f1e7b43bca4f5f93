/*
 * Hosts a web view that runs a payment of one of two kinds, picked by which arguments a factory
 * put in the bundle. The CARD kind loads a URL with a UrlBack, and the GOOGLE_PAY kind loads a
 * D3S. onViewCreated works out the kind, exits if none fits, injects dependencies and starts
 * loading with a fresh PaymentListener. That listener drives the progress bar and asks before
 * opening other apps. On success or failure it posts a PaymentResult under "RESULT_PAYMENT" and
 * leaves the screen. Back presses walk the web view's history before the fragment gives them up.
 */
package webpayment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import actionbar.ActionBarController
import app.bottomdialog.ResourceUtils
import app.bottomdialog.setVisible
import app.bottomdialog.show
import app.bottomdialog.showAttentionFragmentDialog
import app.options.FragmentInjector
import app.ui.base.BaseFragment
import com.norneno.data.dto.payment.D3S
import com.norneno.data.dto.payment.UrlBack
import com.norneno.data.pref.LocationPref
import com.norneno.domain.di.component.AppComponent
import com.norneno.presentation.base.view.PrimaryProgressBarView
import com.norneno.presentation.base.view.toolbar.FSToolbar
import com.norneno.presentation.feature.webpayment.view.NorneNoWebView
import navigation.ActivityResultBus
import routing.MainRouterOwner
import ui.dialog.negativeButton
import ui.dialog.positiveButton
import ru.NorneNo.EssentukiShawerma.R

class WebPaymentFragment : BaseFragment(), MainRouterOwner {

    companion object {
        private const val EXTRA_ORDER_ID = "EXTRA_ORDER_ID"
        private const val EXTRA_URL = "EXTRA_URL"
        private const val EXTRA_URL_BACK = "EXTRA_URL_BACK"

        private const val EXTRA_3DS_GP = "EXTRA_3DS_GP"


        fun newCardInstance(orderId: String, urlBack: UrlBack): WebPaymentFragment {
            // The order id is appended unencoded: orderId "42" gives LocationPref.url followed by
            // "payments/?order_id=42".
            val url: String = LocationPref.url + "payments/?order_id=" + orderId
            val args = Bundle()
            args.putString(EXTRA_ORDER_ID, orderId)
            args.putString(EXTRA_URL, url)
            args.putSerializable(EXTRA_URL_BACK, urlBack)
            return WebPaymentFragment().apply { arguments = args }
        }

        /**
         * This bundle has no URL or UrlBack, so paymentMethod resolves to GOOGLE_PAY and
         * EXTRA_ORDER_ID is absent.
         */
        fun newGooglePayInstance(d3s: D3S): WebPaymentFragment {
            val args = Bundle()
            args.putParcelable(EXTRA_3DS_GP, d3s)
            return WebPaymentFragment().apply { arguments = args }
        }

    }

    /**
     * CARD is checked first and needs both the URL and the UrlBack. A bundle holding all three
     * keys is therefore CARD, and one holding none, or no arguments at all, gives null.
     */
    private val paymentMethod: PaymentMethod?
        get() {
            val arguments = this.arguments ?: return null
            return if (arguments.getString(EXTRA_URL) != null && arguments.getSerializable(EXTRA_URL_BACK) != null) {
                PaymentMethod.CARD
            } else if (arguments.containsKey(EXTRA_3DS_GP)) {
                PaymentMethod.GOOGLE_PAY
            } else null


        }

    private var paymentListener: PaymentListener? = null

    private var popupContainer: FrameLayout? = null
    private var toolbar: FSToolbar? = null
    private var webView: NorneNoWebView? = null
    private var progressBar: PrimaryProgressBarView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated without attaching; the container only supplies layout params.
        val view: View? = inflater.inflate(R.layout.fragment_web_payment, container, false)

        this.popupContainer = view?.findViewById(R.id.popupContainer)
        this.toolbar = view?.findViewById(R.id.webPaymentToolbar)
        this.webView = view?.findViewById(R.id.webPaymentD3sView)
        this.progressBar = view?.findViewById(R.id.webPaymentProgressBar)
        // The popup container goes to the web view before any page loads.
        this.webView?.setPopupContainer(this.popupContainer)

        return view
    }

    override fun onDestroyView() {
        // Clearing both references here stops the web view from calling back into a fragment whose
        // views are gone.
        this.paymentListener = null
        this.webView?.setListener(null)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // The title is set on every start, so it comes back after returning from another screen.
        ActionBarController.setTitle(this.getString(R.string.title_web_payment))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val paymentMethod: PaymentMethod? = this.paymentMethod
        // With unusable arguments the screen closes before injection or any loading.
        if (paymentMethod == null) {
            ResourceUtils.getRouter().exit()
            return
        }

        FragmentInjector.inject(this)

        toolbar?.setNavigationClickListener { ResourceUtils.getRouter().exit() }

        // The when is exhaustive because paymentMethod is a non-null enum here.
        when (paymentMethod) {
            PaymentMethod.GOOGLE_PAY -> startGooglePayPayment()
            PaymentMethod.CARD -> startCardPayment()
        }
    }

    private fun startGooglePayPayment() {
        val arguments: Bundle = this.arguments ?: return
        val d3s = arguments.getParcelable<D3S>(EXTRA_3DS_GP) ?: return
        // The listener is kept in a field so onDestroyView can drop it.
        val paymentListener = PaymentListener().also { this.paymentListener = it }
        webView?.loadD3S(d3s, paymentListener)
    }

    private fun startCardPayment() {
        val arguments: Bundle = this.arguments ?: return
        val url = arguments.getString(EXTRA_URL) ?: return
        // A UrlBack of the wrong type makes the safe cast return null, and the load is skipped
        // without any message.
        val urlBack = arguments.getSerializable(EXTRA_URL_BACK) as? UrlBack ?: return
        val paymentListener = PaymentListener().also { this.paymentListener = it }
        this.webView?.loadCardPayment(url, urlBack, paymentListener)
    }

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    /**
     * Returning false leaves the back press for the caller once the web view has no history left.
     */
    override fun onBackPressed(): Boolean {
        return if (this.webView?.canGoBack() == true) {
            this.webView?.goBack()
            true
        } else {
            false
        }
    }

    data class PaymentResult(val isSuccess: Boolean, val orderId: String?)

    private inner class PaymentListener : NorneNoWebView.Listener {

        override fun onPaymentSuccess() {
            // The order id is null for instances made by newGooglePayInstance, which never stores
            // it.
            val orderId = arguments?.getString(EXTRA_ORDER_ID)
            ActivityResultBus.sendResult(this@WebPaymentFragment, "RESULT_PAYMENT", PaymentResult(true, orderId))
            ResourceUtils.getRouter().exit()
            // The web view's listener is detached after exit, so this listener stops receiving
            // callbacks from it.
            webView?.setListener(null)
        }

        override fun onPaymentFail() {
            val orderId = arguments?.getString(EXTRA_ORDER_ID)
            ActivityResultBus.sendResult(this@WebPaymentFragment, "RESULT_PAYMENT", PaymentResult(false, orderId))
            ResourceUtils.getRouter().exit()
            webView?.setListener(null)
        }

        override fun onLoadingStarted() {
            progressBar?.show()
        }

        // The bar is shown only while loading is in progress
        override fun onLoadingProgress(progress: Int) {
            // For example, progress 50 shows the bar, while 0 and 100 hide it.
            progressBar?.setVisible(progress in 1..99)
        }

        override fun onOpenApp(intent: Intent) {
            // The user must confirm before the intent starts; the negative button has an empty
            // action.
            this@WebPaymentFragment.showAttentionFragmentDialog(R.string.payment_open_another_app) {
                positiveButton(R.string.about_social_open) { this@WebPaymentFragment.startActivity(intent) }
                negativeButton {}
            }
        }

        override fun onOpenAppForResult(intent: Intent, requestCode: Int) {
            this@WebPaymentFragment.showAttentionFragmentDialog(R.string.payment_open_another_app) {
                positiveButton(R.string.about_social_open) {
                    // Whatever this activity returns comes back with the given requestCode.
                    this@WebPaymentFragment.startActivityForResult(intent, requestCode)
                }
                negativeButton {}
            }
        }
    }

    private enum class PaymentMethod {

        GOOGLE_PAY,
        CARD
    }
}
