// Stand-in for the analytics service: events are kept in memory instead of being sent.
package analytics

/**
 * Stands in for the app's analytics service. Events are kept in memory in the order they happen,
 * each as its name and parameters, so tests can read what the app reported.
 */
object Analytics {

    data class Event(val name: String, val params: Map<String, Any?>)

    val events = mutableListOf<Event>()

    private fun log(name: String, vararg params: Pair<String, Any?>) {
        events.add(Event(name, mapOf(*params)))
    }

    fun logAddToBasket(price: Double, variation: String, name: String?) =
        log("add_to_basket", "price" to price, "variation" to variation, "name" to name)

    fun logRemoveFromBasket(price: Double, variation: String, name: String?) =
        log("remove_from_basket", "price" to price, "variation" to variation, "name" to name)

    fun trackAddToBasket(price: Any?, variation: String, name: String?) =
        log("add_to_basket", "price" to price, "variation" to variation, "name" to name)

    fun trackRemoveFromBasket(price: Any?, variation: String, name: String?) =
        log("remove_from_basket", "price" to price, "variation" to variation, "name" to name)

    fun logAddFavorite(price: Double) = log("add_favorite", "price" to price)

    fun logRemoveFavorite() = log("remove_favorite")

    fun sendModifierAdded() = log("modifier_added")

    fun sendModifierRemoved() = log("modifier_removed")

    fun trackSubmitOrder() = log("submit_order")

    fun trackPromoApplied(name: String?, id: Any?) = log("promo_applied", "name" to name, "id" to id)

    fun trackClearBasket() = log("clear_basket")

    fun trackOrderStart() = log("order_start")

    fun trackWebOrderStart() = log("web_order_start")

    fun trackPurchase(amount: Double, currencyCode: String) = log("purchase", "amount" to amount, "currency" to currencyCode)

    fun trackNoInternet() = log("no_internet")

    fun logNoInternet() = trackNoInternet()

    fun logGooglePayOrder() = log("google_pay_order")

    fun logPaymentSuccess() = log("payment_success")

    fun trackHistoryReload() = log("order_history_reload")

    fun repeatOrderClick() = log("repeat_order_click")

    fun writeFeedbackClick() = log("write_feedback_click")

    fun cancelOrderClick() = log("cancel_order_click")

    fun payOrderClick() = log("pay_order_click")

    fun cancelOrderFailed() = log("cancel_order_failed")

    fun onSignUp() = log("sign_up")

    fun trackFeedbackSendStarted() = log("feedback_send_started")

    fun trackFeedbackSent() = log("feedback_sent")

    fun logButtonClick(buttonTitle: String?) = log("dialog_button_click", "title" to buttonTitle)

    fun logDialogShown(dialogTitle: String?, dialogMessage: String?) =
        log("dialog_shown", "title" to dialogTitle, "message" to dialogMessage)
}

typealias AnalyticsTracker = Analytics

typealias DialogAnalytics = Analytics

typealias SignUpTracker = Analytics

typealias ErrorEvents = Analytics
