// Stand-in for the Google Pay (Wallet API) payment sheet: Google Pay is never available here, so a
// request answers at once with the app's "Google Pay failed" message and the order stays unpaid.
package com.norneno.domain.googlepay

import android.app.Activity
import android.content.Intent
import app.activity.BaseActivity
import app.bottomdialog.showAttentionResDialog
import ru.NorneNo.EssentukiShawerma.R

object GooglePayManager {
    const val EXTRA_PAYMENT_TOKEN = "paymentToken"

    /** Whether the device can pay with Google Pay; never in this stand-in. */
    val isAvailable: Boolean = false

    /** The order of the last request. */
    var orderId: String? = null
        private set

    /** The payment token of the last successful result. */
    var token: String? = null
        private set

    private var requestCode: Int? = null

    fun reqPayment(activity: BaseActivity, currencyCode: String?, merchantId: String, gateway: String, requestCode: Int, orderId: String) {
        this.orderId = orderId
        this.requestCode = requestCode
        token = null
        if (!isAvailable) activity.showAttentionResDialog(R.string.error_google_pay) {}
    }

    /** The state of a payment sheet result, or null when the result is not of our request. */
    fun holdResult(requestCode: Int, resultCode: Int, data: Intent?): GooglePayStatus? {
        if (requestCode != this.requestCode) return null
        this.requestCode = null
        token = data?.getStringExtra(EXTRA_PAYMENT_TOKEN)
        return when {
            resultCode == Activity.RESULT_CANCELED -> GooglePayStatus.GOOGLE_PAY_CANCELLED
            resultCode == Activity.RESULT_OK && token != null -> GooglePayStatus.GOOGLE_PAY_SUCCESS
            else -> GooglePayStatus.GOOGLE_PAY_ERROR
        }
    }
}
