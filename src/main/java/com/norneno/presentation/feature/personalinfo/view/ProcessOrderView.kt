/*
 * Runs the checkout form inside a scroll view, with fields looked up lazily from the inflated
 * layout. Its own state is held in a few fields: pre-order time, phone format ids, address, price
 * and the offered payments. refresh redraws everything that depends on LocationPref, SettingsPref
 * and those fields, and the setters that change them call it. Submit runs formError, then an
 * address check for delivery, then pre-order validation, then buildOrder. The resulting GeoQuery
 * and the checked Payment go to the ProcessOrderListener.
 */
package com.norneno.presentation.feature.personalinfo.view

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import app.bottomdialog.BundleUtils
import app.bottomdialog.DialogExt
import app.bottomdialog.PriceFormatter
import app.bottomdialog.ResourceUtils
import app.preorder.PreOrderScheduler
import app.widget.LoadingProgress
import com.norneno.data.dto.ReturnMenuTypeItem
import com.norneno.data.dto.address.Address
import com.norneno.data.dto.payment.Payment
import com.norneno.data.dto.payment.PaymentType
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.norneno.domain.App
import com.norneno.domain.managers.AddressesManager
import com.norneno.domain.managers.WorkManager
import query.GeoQuery
import ru.NorneNo.EssentukiShawerma.R
import java.util.Calendar

/**
 * The order form: who orders (name, phone, optional recipient phone), where (district and address, or
 * pickup point), when (as soon as possible or a pre-order time), comment and the way to pay. Submit
 * checks the form and hands the order body and the chosen payment to the listener.
 */
class ProcessOrderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ScrollView(context, attrs), LoadingProgress {

    interface ProcessOrderListener {
        fun onOrderPayment(order: GeoQuery, payment: Payment)
    }

    /**
     * Each lookup runs on first use, which must come after inflation, and its result is then kept.
     */
    private val nameView: EditText by lazy { findViewById(R.id.order_name) }
    private val phoneView: EditText by lazy { findViewById(R.id.order_phone) }
    private val phoneFormatView: TextView by lazy { findViewById(R.id.order_phone_format) }
    private val recipientPhoneView: EditText by lazy { findViewById(R.id.order_recipient_phone) }
    private val recipientPhoneFormatView: TextView by lazy { findViewById(R.id.order_recipient_phone_format) }
    private val districtView: TextView by lazy { findViewById(R.id.order_district) }
    private val addressView: TextView by lazy { findViewById(R.id.order_address) }
    private val pickupView: TextView by lazy { findViewById(R.id.order_pickup) }
    private val commentView: EditText by lazy { findViewById(R.id.order_comment) }
    private val timeView: TextView by lazy { findViewById(R.id.order_time) }
    private val paymentsView: RadioGroup by lazy { findViewById(R.id.order_payments) }
    private val totalView: TextView by lazy { findViewById(R.id.order_total) }
    private val submitView: Button by lazy { findViewById(R.id.order_submit) }
    private val progressView: View by lazy { findViewById(R.id.order_progress) }

    private val scheduler = PreOrderScheduler()
    private var preOrderTime: Calendar? = null
    private var payments: List<Payment> = emptyList()
    /**
     * Starts from the saved phone format, else the country's; the recipient format starts equal to
     * it.
     */
    private var senderFormatId: String? = LocationPref.phoneFormatId ?: LocationPref.country?.phoneFormatId
    private var recipientFormatId: String? = senderFormatId
    /**
     * Starts from the saved user address; setUserAddress replaces it.
     */
    private var address: Address = UserPref.userAddress
    private var orderPrice = 0.0
    private var listener: ProcessOrderListener? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Fills the name from the saved client when there is one.
        UserPref.client?.let { nameView.setText(it.name) }
        // Tapping a format label asks the listener to choose a format for that phone field.
        phoneFormatView.setOnClickListener { flagListener?.invoke(TextDataModelName.SENDER_PHONE_NUMBER) }
        recipientPhoneFormatView.setOnClickListener { flagListener?.invoke(TextDataModelName.RECIPIENT_PHONE_NUMBER) }
        timeView.setOnClickListener { scheduler.show(context, preOrderTime) }
        // A valid time is stored and a cleared one resets the field to its prompt; scheduler
        // errors show in a dialog.
        scheduler.onValid = { preOrderTime = it; showTime() }
        scheduler.onError = { DialogExt.showAttentionTextDialogDefaults(context, it) {} }
        scheduler.onClear = { preOrderTime = null; showTime() }
        submitView.setOnClickListener { submit() }
        refresh()
    }

    /**
     * Read only when a format label is tapped, so a listener set after inflation still takes
     * effect.
     */
    private var flagListener: ((TextDataModelName?) -> Unit)? = null

    fun setFlagListListener(listener: (TextDataModelName?) -> Unit) {
        flagListener = listener
    }

    fun setListener(listener: ProcessOrderListener) {
        this.listener = listener
    }

    fun setSelectUserAddressListener(listener: () -> Unit) = addressView.setOnClickListener { listener() }

    fun setSelectPickupAddressListener(listener: () -> Unit) = pickupView.setOnClickListener { listener() }

    fun setSelectLocationListener(listener: () -> Unit) = districtView.setOnClickListener { listener() }

    fun setOrderPrice(price: Double) {
        orderPrice = price
        // The total is the resource's format string filled with the formatted price; the number
        // itself is kept for buildOrder.
        totalView.text = String.format(ResourceUtils.getString(R.string.personal_info_total), PriceFormatter.formatPrice(price))
    }

    fun setUserAddress(address: Address) {
        this.address = address
        refresh()
    }

    fun getSenderPhoneFormatId(): String? = senderFormatId

    fun getRecipientPhoneFormatId(): String? = recipientFormatId

    fun setSenderPhoneFormatId(id: String?) {
        senderFormatId = id
        refresh()
    }

    fun setRecipientPhoneFormatId(id: String?) {
        recipientFormatId = id
        refresh()
    }

    fun scrollToField(name: TextDataModelName) {
        val field = if (name == TextDataModelName.RECIPIENT_PHONE_NUMBER) recipientPhoneView else phoneView
        // Scrolls to the top of the field's parent and focuses the field. The recipient name goes
        // to the recipient phone, and any other name goes to the sender phone.
        smoothScrollTo(0, (field.parent as View).top)
        field.requestFocus()
    }

    /** Shows the place, phone formats and payments as they are now chosen. */
    fun refresh() {
        // Pickup mode shows only the pickup point, and delivery shows the district and the
        // address.
        val isPickup = LocationPref.isPickup
        districtView.visibility = if (isPickup) GONE else VISIBLE
        addressView.visibility = if (isPickup) GONE else VISIBLE
        pickupView.visibility = if (isPickup) VISIBLE else GONE
        districtView.text = LocationPref.district?.name ?: ResourceUtils.getString(R.string.location_district)
        addressView.text = addressText() ?: ResourceUtils.getString(R.string.personal_info_choose_address)
        pickupView.text = LocationPref.pickup?.getShowingPickupAddress() ?: ResourceUtils.getString(R.string.hint_pickup)
        // A format id with no match, or none, shows "+".
        phoneFormatView.text = LocationPref.getPhoneFormatById(senderFormatId)?.name ?: "+"
        recipientPhoneFormatView.text = LocationPref.getPhoneFormatById(recipientFormatId)?.name ?: "+"
        showTime()
        // Missing or empty regional payments fall back to a single offline payment.
        val offered = SettingsPref.regionalSettings?.payments?.takeIf { it.isNotEmpty() } ?: listOf(Payment(PaymentType.OFFLINE))
        // Buttons are rebuilt only when the list changed, so the user's pick survives other
        // refreshes; after a rebuild the first one is checked. Button ids are index plus one, so
        // the third payment gets id 3, and submit maps it back to payments[2].
        if (offered != payments) {
            payments = offered
            paymentsView.removeAllViews()
            payments.forEachIndexed { i, payment ->
                paymentsView.addView(RadioButton(context).apply { id = i + 1; text = paymentName(payment) })
            }
            paymentsView.check(1)
        }
    }

    /**
     * An incomplete address gives null, which shows the choose prompt. Empty parts are skipped, so
     * street "Main", house "5", an empty building and apartment "12" give "Main, 5, 12".
     */
    private fun addressText(): String? = address.takeIf { it.isComplete() }
        ?.let { listOfNotNull(it.street, it.house, it.building, it.apartment).filter { s -> s.isNotEmpty() }.joinToString(", ") }

    /**
     * A payment's own name wins; otherwise the name comes from its type.
     */
    private fun paymentName(payment: Payment): String = payment.name ?: ResourceUtils.getString(
        when (payment.type) {
            PaymentType.OFFLINE -> R.string.payment_type_offline
            PaymentType.ONLINE -> R.string.payment_type_online
            PaymentType.GOOGLE_PAY -> R.string.payment_type_google_pay
        }
    )

    /**
     * A chosen time is formatted by the scheduler. Without one, the field reads choose a time when
     * a pre-order is required, and as soon as possible otherwise.
     */
    private fun showTime() {
        timeView.text = preOrderTime?.let { scheduler.formatTime(it) } ?: ResourceUtils.getString(
            if (WorkManager.isPreOrderRequired()) R.string.personal_info_choose_time else R.string.personal_info_time_asap
        )
    }

    /** The first thing missing in the form, or null when it can be sent. */
    private fun formError(): Int? = when {
        // Checked in this order, so only the first problem is shown: name, phone, the place for
        // the current mode, then the time when a pre-order is required.
        nameView.text.isBlank() -> R.string.personal_info_error_name
        phoneView.text.isBlank() -> R.string.personal_info_error_phone
        LocationPref.isPickup && LocationPref.pickup == null -> R.string.personal_info_not_pickup_address
        !LocationPref.isPickup && LocationPref.district == null -> R.string.personal_info_error_district
        preOrderTime == null && WorkManager.isPreOrderRequired() -> R.string.personal_info_choose_time
        else -> null
    }

    private fun submit() {
        // Shows the message and does not submit.
        formError()?.let {
            DialogExt.showAttentionTextDialogDefaults(context, ResourceUtils.getString(it)) {}
            return
        }
        // A delivery without a full address is sent to the saved addresses, which come back to the form with one.
        if (!LocationPref.isPickup && !address.isComplete()) {
            // A false answer stops submission; otherwise the saved address is read back into the
            // form and the form is refreshed before the order is built.
            if (!AddressesManager.isReadyAddress(context, true, ReturnMenuTypeItem.ORDER_DETAILS)) return
            setUserAddress(UserPref.userAddress)
        }
        val time = preOrderTime
        // A chosen time is validated again at submit, and a failure stops it. No time means as
        // soon as possible and skips this.
        if (time != null && !scheduler.validateWithToast(time, context)) return
        // Turns the checked button id back into the list index.
        val payment = payments[paymentsView.checkedRadioButtonId - 1]
        listener?.onOrderPayment(buildOrder(time, payment), payment)
    }

    private fun buildOrder(time: Calendar?, payment: Payment) = GeoQuery().apply {
        // The application context must be App to reach the basket.
        val basket = (context.applicationContext as App).appComponent.basket()
        put("name", nameView.text.toString().trim())
        put("phone", phoneView.text.toString().trim())
        put("phoneFormatId", senderFormatId)
        // The recipient phone and its format are sent only when the trimmed field is not empty.
        recipientPhoneView.text.toString().trim().takeIf { it.isNotEmpty() }?.let {
            put("recipientPhone", it)
            put("recipientPhoneFormatId", recipientFormatId)
        }
        put("comment", commentView.text.toString().trim())
        // Pickup sends the pickup point id, and delivery sends the district id and the address.
        if (LocationPref.isPickup) {
            put("deliveryMethod", "pickup")
            put("pickupId", LocationPref.pickup?.id)
        } else {
            put("deliveryMethod", "delivery")
            put("districtId", LocationPref.district?.id)
            put("address", address)
        }
        // The pre-order time goes as epoch milliseconds, or null for as soon as possible.
        put("datePreOrder", time?.timeInMillis)
        put("payment", payment)
        // Each basket line becomes a map of its food, parameter, name, image, modifier
        // description, count, unit cost and offer.
        put("items", basket.items.map { item ->
            mapOf(
                "foodId" to item.foodId, "parameterId" to item.parameterId, "name" to item.name, "imageUrl" to item.image,
                "description" to item.modifiersDescription,
                "count" to item.count, "cost" to item.unitCost, "offerId" to item.offerId
            )
        })
        // Offers without a promo code are skipped.
        put("promoCodes", basket.getPromoOffers(false).mapNotNull { it.promoCode })
        put("bonuses", basket.bonusesToPay)
        // The last price given to setOrderPrice, or 0.0 if none was given.
        put("total", orderPrice)
    }

    /** The form's own choices outlive its view, like the typed fields, while the address screens stand over it. */
    override fun onSaveInstanceState(): Parcelable = Bundle().apply {
        // The super state sits under "view" next to the form's own keys, and
        // onRestoreInstanceState reads the same keys back.
        putParcelable("view", super.onSaveInstanceState())
        putSerializable("time", preOrderTime)
        putString("senderFormat", senderFormatId)
        putString("recipientFormat", recipientFormatId)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Expects the Bundle built by onSaveInstanceState.
        val saved = state as Bundle
        super.onRestoreInstanceState(BundleUtils.getParcelable(saved, "view", Parcelable::class))
        preOrderTime = BundleUtils.getSerializable(saved, "time", Calendar::class)
        senderFormatId = saved.getString("senderFormat")
        recipientFormatId = saved.getString("recipientFormat")
        // Redraws the format labels and the time from the restored values.
        refresh()
    }

    override fun showProgress() {
        progressView.visibility = VISIBLE
        // Submit stays disabled while progress shows, so repeated taps cannot send a second order.
        submitView.isEnabled = false
    }

    override fun hideProgress() {
        progressView.visibility = GONE
        submitView.isEnabled = true
    }
}
