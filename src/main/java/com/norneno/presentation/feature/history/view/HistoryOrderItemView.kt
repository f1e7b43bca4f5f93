package com.norneno.presentation.feature.history.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import app.bottomdialog.PriceFormatter
import app.bottomdialog.setVisible
import app.history.adapter.HistoryOrderAdapter
import com.norneno.data.dto.history.Order
import com.norneno.data.dto.history.OrderStatus
import com.norneno.data.dto.payment.Payment
import com.norneno.data.dto.payment.PaymentStatus
import com.norneno.domain.managers.StatusOrderManager
import com.norneno.domain.utility.NorneNoDateFormat
import com.norneno.presentation.base.view.PrimaryButtonView
import ru.NorneNo.EssentukiShawerma.R

/** An order row: number, date, status and sum; its lines fold out, with map and pay buttons. */
open class HistoryOrderItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val titleView = TextView(context)
    private val statusView = TextView(context)
    /**
     * Protected together with order, so subclasses can change the sum line or read the bound
     * order.
     */
    protected val infoView = TextView(context)
    private val expandView = TextView(context).apply { setText(R.string.history_show_items) }
    private val itemsView = TextView(context)
    private val mapButton = PrimaryButtonView(context).apply { setText(R.string.history_show_on_map) }
    private val payButton = PrimaryButtonView(context).apply { setText(R.string.history_pay) }

    protected var order: Order? = null
    private var expanded = false
    private var expandListener: HistoryOrderAdapter.ExpandListener? = null

    init {
        orientation = VERTICAL
        val pad = resources.getDimensionPixelSize(R.dimen.history_item_padding)
        setPadding(pad, pad, pad, pad)
        listOf(titleView, statusView, infoView, expandView, itemsView, mapButton, payButton).forEach { addView(it) }
        itemsView.setVisible(false)
        // A click flips the state with a fade, then reports the new value.
        expandView.setOnClickListener { setExpanded(!expanded, animate = true); expandListener?.onExpandChanged(expanded) }
    }

    fun setExpandListener(listener: HistoryOrderAdapter.ExpandListener) {
        expandListener = listener
    }

    fun bind(order: Order, onClick: () -> Unit) {
        this.order = order
        setOnClickListener { onClick() }
        // A missing number shows as an empty string; the date is formatted with the location's
        // date-time format.
        titleView.text = context.getString(R.string.history_order_title, order.number.orEmpty(),
            NorneNoDateFormat.locationDateTimeFormat.format(order.date))
        statusView.text = StatusOrderManager.normalizeName(order.status)
        statusView.setBackgroundColor(StatusOrderManager.getStatusBackgroundColor(context, order))
        infoView.text = order.total?.let { PriceFormatter.formatPrice(it) }.orEmpty()
        // One line per cart item, like "name x2"; a missing name or cart gives empty text.
        itemsView.text = order.cartOrder.orEmpty().joinToString("\n") { "${it.name.orEmpty()} x${it.count}" }
        // Recycled rows start collapsed; a saved state has to be set again after bind.
        setExpanded(false, animate = false)
    }

    fun setExpanded(expanded: Boolean, animate: Boolean) {
        this.expanded = expanded
        itemsView.setVisible(expanded)
        expandView.setText(if (expanded) R.string.history_hide_items else R.string.history_show_items)
        // The fade is started and alpha set to 0 in the same step, so the lines fade in from
        // transparent to opaque.
        if (animate) itemsView.alpha = 0f.also { itemsView.animate().alpha(1f) }
    }

    fun setMapClickListener(listener: ((Order) -> Unit)?) {
        val order = order
        // Shown only when a listener is given and the order's pickup address has coordinates.
        mapButton.setVisible(listener != null && order?.pickupAddress?.coordinates != null)
        mapButton.setOnClickListener { order?.let { listener?.invoke(it) } }
    }

    fun setPayClickListener(listener: ((String, Payment) -> Unit)?) {
        val order = order
        val payment = order?.payment
        // Pay shows only when the payment waits for payment and the order is not canceled.
        val canPay = payment?.status == PaymentStatus.WAITING_FOR_PAYMENT &&
            StatusOrderManager.getOrderStatus(order) != OrderStatus.STATUS_CANCELED
        payButton.setVisible(listener != null && canPay)
        // The click needs both the order id and the payment captured here; if either is missing,
        // nothing happens.
        payButton.setOnClickListener { order?.id?.let { id -> payment?.let { listener?.invoke(id, it) } } }
    }
}
