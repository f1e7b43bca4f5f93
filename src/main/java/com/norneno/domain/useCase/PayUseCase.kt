/*
 * Runs the order payment flow: it sends a Google Pay token for an order, polls the transaction
 * status and shows the result dialogs on the current main activity. Each flow stores its Listener
 * in callbacks under a caller key, and response handlers look the listener up by that key when
 * they run, so after detach(key) later results reach no one. Requests go through the injected
 * controller with ErrorLoadCallback instances, and their onError and onSuccess handlers drive
 * progress, retries and dialogs. Transaction retries are posted on a main-looper Handler kept per
 * key, while one try counter is shared by every key. A confirmed transaction leads to
 * showSuccessDialog, which picks its text from the settings, prepayment and opening hours.
 */
package com.norneno.domain.useCase

import android.os.Handler
import android.os.Looper
import app.bottomdialog.ResourceUtils
import app.bottomdialog.showAlertResDialog
import app.bottomdialog.showAttentionResDialog
import app.bottomdialog.showAttentionTextDialog
import app.bottomdialog.showDialogDefaults
import ui.dialog.addNegativeButton
import ui.dialog.addPositiveButton
import com.norneno.data.dto.message.MessageSettings
import com.norneno.data.dto.payment.D3S
import com.norneno.data.pref.LocationPref
import com.norneno.data.ws.response.SendWebOrderResponse
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.command.CheckTransactionCommand
import com.norneno.domain.command.SendWebOrderCommand
import com.norneno.domain.controller.IController
import com.norneno.domain.exception.NoInternetException
import com.norneno.domain.managers.WorkManager
import com.norneno.presentation.feature.main.activity.MainActivity
import analytics.Analytics
import query.GeoQuery
import ru.NorneNo.EssentukiShawerma.R

class PayUseCase(private val norneNoController: IController) {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * One main-looper Handler per key, created on first use, so detach can cancel the queued
     * retries of one key without touching the others.
     */
    private val handlerMap: MutableMap<String, Handler> = mutableMapOf()

    /**
     * A single counter for all keys: it is reset when a check starts with clearTryCounts true and
     * is incremented on each failed check.
     */
    private var checkTransactionTryCount = 0
    /**
     * A later registration under the same key replaces the earlier listener, and every callback
     * goes to whichever listener is current.
     */
    internal val callbacks: MutableMap<String, Listener> = mutableMapOf()

    /**
     * Resolved again on every access and may be null, and then each dialog helper returns without
     * showing anything.
     */
    private val context: MainActivity?
        get() = MainActivity.instance()

    /**
     * Hides progress and offers a check-again button; that button restarts the check with counts
     * cleared, but only if a listener is still registered for the key.
     */
    private fun failCheckTransaction(key: String, orderId: String) {
        callbacks[key]?.hideProgress()
        val activity = MainActivity.instance() ?: return
        activity.showAttentionResDialog(R.string.error_not_find_transaction) {
            addPositiveButton(R.string.payment_check_transaction_again, action = {
                callbacks[key]?.let { checkTransactionStatus(key, orderId, it) }
            })
            addNegativeButton(action = {})
        }
    }

    private fun getOrCreateHandler(key: String) = handlerMap[key] ?: Handler(Looper.getMainLooper()).also {
        handlerMap[key] = it
    }

    /**
     * Trace from a fresh call: the count starts at 0, and errors raise it to 1, 2 and 3, each one
     * scheduling a repeat 5000 ms later; the fourth error makes it 4, which is above 3, so four
     * requests are made before the failure path runs.
     */
    fun checkTransactionStatus(key: String, orderId: String, listener: Listener, clearTryCounts: Boolean = true) {
        callbacks[key] = listener
        if (clearTryCounts) {
            checkTransactionTryCount = 0
        }
        callbacks[key]?.showProgress()
        val command = CheckTransactionCommand(orderId)
        val checkTransactionCallback = ErrorLoadCallback<SendWebOrderResponse>().apply {
            // Retries up to three times, five seconds apart, before giving up
            onError = { _ ->
                checkTransactionTryCount++
                if (checkTransactionTryCount > 3) {
                    // The failure dialog is shown before the listener receives result(false).
                    failCheckTransaction(key, orderId)
                    callbacks[key]?.result(false)
                } else {
                    // Clears any pending retry for this key first, so at most one delayed repeat
                    // is queued per key.
                    getOrCreateHandler(key).removeCallbacksAndMessages(null)
                    getOrCreateHandler(key).postDelayed({
                        // Passing false keeps the counter from resetting, so the attempts add up
                        // toward the limit.
                        checkTransactionStatus(key, orderId, listener, false)
                    }, 5000)
                }
            }
            onSuccess = { result ->
                callbacks[key]?.hideProgress()
                callbacks[key]?.result(true)
                handler.removeCallbacksAndMessages(null)
                showSuccessDialog(isPaidSuccess = true, result.messageSettings)
            }
        }
        norneNoController.execute(command, checkTransactionCallback)
    }

    /**
     * After this, responses still in flight find no listener, and any retries already queued for
     * the key are dropped.
     */
    fun detach(key: String) {
        callbacks.remove(key)
        handlerMap.remove(key)?.removeCallbacksAndMessages(null)
    }

    /**
     * If either value is missing, an error dialog is shown and the method returns before any
     * listener is registered or any request is sent.
     */
    fun sendOrderRequestGP(key: String, orderId: String?, gpToken: String?, listener: Listener) {
        if (orderId == null || gpToken == null) {
            context?.showAttentionResDialog(R.string.error_google_pay) {}
            return
        }

        callbacks[key] = listener
        callbacks[key]?.showProgress()

        val params = GeoQuery()
        params.addProperty("encrypted_data", gpToken)
        params.addProperty("order_id", orderId)

        Analytics.logGooglePayOrder()

        val command = SendWebOrderCommand("processing", params)
        val callback = ErrorLoadCallback<SendWebOrderResponse>().apply {
            // Only a NoInternetException offers the resend dialog, which repeats the call with the
            // listener current at that moment; every error then hides progress and reports
            // resultGP(false).
            onError = { throwable ->
                if (throwable is NoInternetException) {
                    Analytics.logNoInternet()
                    showResendDialog {
                        callbacks[key]?.let { sendOrderRequestGP(key, orderId, gpToken, it) }
                    }
                }
                callbacks[key]?.hideProgress()
                callbacks[key]?.resultGP(false, orderId)
            }
            // A 3DS challenge takes precedence: the D3S goes to the listener and no resultGP is
            // reported. Otherwise an error or an incomplete result reports false and offers a
            // repeat, and anything else reports true.
            onSuccess = { result ->
                callbacks[key]?.hideProgress()

                val threeDS = result.get3DS()
                if (threeDS != null) {
                    callbacks[key]?.d3s(threeDS)
                } else if (result.isError || !result.isCompleted) {
                    callbacks[key]?.resultGP(false, orderId)
                    showFailPayDialog {
                        callbacks[key]?.let { sendOrderRequestGP(key, orderId, gpToken, it) }
                    }
                } else {
                    callbacks[key]?.resultGP(true, orderId)
                }
            }
        }
        norneNoController.execute(command, callback)
    }

    /**
     * The positive button runs the given action, and the negative button only closes the dialog.
     */
    fun showFailPayDialog(action: (() -> Unit)) {
        val activity = context ?: return
        activity.showAlertResDialog(R.string.error_pay_order, false) {
            addPositiveButton(R.string.general_repeat, action = {
                action()
            })
            addNegativeButton(action = {})
        }
    }

    fun showResendDialog(action: (() -> Unit)) {
        val activity = context ?: return
        activity.showAttentionTextDialog(ResourceUtils.getString(R.string.personal_info_order_resend), false) {
            addPositiveButton(R.string.general_repeat, action = {
                action()
            })
            addNegativeButton(action = {})
        }
    }

    /**
     * Shows a message with no buttons of its own and no retry.
     */
    fun showSentFailDialog() {
        val activity = context ?: return
        activity.showAlertResDialog(R.string.personal_info_order_not_sent, false) {}
    }

    // Uses the custom text from the settings when present, otherwise builds one
    // from whether the order was prepaid and whether the venue is open now
    fun showSuccessDialog(isPaidSuccess: Boolean, messageSettings: MessageSettings?) {
        val permanent = messageSettings?.permanentClient ?: false
        val prePayAndPaid = messageSettings?.prepaymentOrder ?: false && isPaidSuccess
        // Example: for a client who is not permanent, with the order paid and prepaid, this is
        // true, so the text promises contact; for a permanent client it is false, and the text
        // only says the order was sent.
        val contactLaterFlag = !permanent && (!isPaidSuccess || isPaidSuccess && prePayAndPaid)
        // Open means delivery is open while the delivery mode is set, or pickup is open while the
        // pickup mode is set.
        val firmIsOpenNow = WorkManager.isDeliveryOpen() && LocationPref.isDelivery ||
                WorkManager.isPickupAddressesOpen() && LocationPref.isPickup

        var text = ""
        var customText: String? = null

        // The branches are checked in order: prepaid and closed, prepaid and open, unpaid and
        // closed, then open. In each branch a non-empty custom text replaces the built one.
        when {
            prePayAndPaid && !firmIsOpenNow -> {
                customText = messageSettings?.customTexts?.prepaymentAndNotWork
                text = when {
                    !customText.isNullOrEmpty() -> customText
                    else -> ResourceUtils.getString(R.string.your_order_paid_success) + " " +
                            if (contactLaterFlag) ResourceUtils.getString(R.string.when_we_open_we_contact_with_you)
                            else ResourceUtils.getString(R.string.your_order_successfully_sent)
                }
            }
            prePayAndPaid && firmIsOpenNow -> {
                customText = messageSettings?.customTexts?.prepaymentAndWork
                text = when {
                    !customText.isNullOrEmpty() -> customText
                    else -> ResourceUtils.getString(R.string.your_order_paid_success) + " " +
                            if (contactLaterFlag) {
                                // The minutes fall back to 10 when the settings or their minutes
                                // value are null.
                                String.format(ResourceUtils.getString(R.string.operator_contact_with_you_in_several_minuts), (messageSettings?.minutes ?: 10))
                            } else {
                                ResourceUtils.getString(R.string.your_order_successfully_sent)
                            }
                }
            }
            !firmIsOpenNow -> {
                customText = messageSettings?.customTexts?.notWork
                text = when {
                    !customText.isNullOrEmpty() -> customText
                    else -> if (contactLaterFlag) {
                        ResourceUtils.getString(R.string.when_we_open_we_contact_with_you)
                    } else {
                        ResourceUtils.getString(R.string.your_order_successfully_sent)
                    }
                }
            }
            else -> {
                customText = messageSettings?.customTexts?.work
                text = when {
                    !customText.isNullOrEmpty() -> customText
                    else -> if (contactLaterFlag) {
                        String.format(ResourceUtils.getString(R.string.operator_contact_with_you_in_several_minuts), (messageSettings?.minutes ?: 10))
                    } else {
                        ResourceUtils.getString(R.string.your_order_successfully_sent)
                    }
                }
            }
        }

        // Logged before the activity check, so the event is recorded even when no dialog can be
        // shown.
        Analytics.logPaymentSuccess()

        val activity = context ?: return
        activity.showDialogDefaults(ResourceUtils.getString(R.string.thanks), text, false, action = {})
    }

    /**
     * Receives the events from both flows; each method is looked up by key at the time a response
     * arrives.
     */
    interface Listener {
        fun showProgress()
        fun hideProgress()
        fun d3s(d3s: D3S)
        fun result(success: Boolean)
        fun resultGP(success: Boolean, orderId: String)
        fun recheck()
    }
}
