/*
 * Fills an order-details layout from an Order. bind clears the content container and adds a title
 * and text rows for each group OrderDetailsMapper builds. It inflates the order's basket lines
 * under the basket group, appends the delivery address, then shows or hides the cancel, pay and
 * feedback buttons by the order's status. Child views are looked up lazily on first use, so bind
 * and the click setters belong after the layout's children exist. bind leaves the repeat button's
 * visibility as it is.
 */
package basket.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.bottomdialog.hide
import app.bottomdialog.setVisible
import app.bottomdialog.show
import app.ui.orderdetails.OrderDetailsMapper
import app.widget.LoadingProgress
import com.norneno.data.dto.PersonalFields
import com.norneno.data.dto.history.Order
import com.norneno.data.dto.history.OrderStatus
import com.norneno.data.dto.payment.PaymentStatus
import com.norneno.domain.managers.StatusOrderManager
import com.norneno.presentation.base.view.PrimaryButtonView
import ru.NorneNo.EssentukiShawerma.R

/** Order details: the sections of OrderDetailsMapper, the order's lines and the order actions. */
class OrderDetailsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), LoadingProgress {

    private val content by lazy { findViewById<LinearLayout>(R.id.history_details_content) }
    private val progress by lazy { findViewById<View>(R.id.history_details_progress) }
    private val repeatButton by lazy { findViewById<PrimaryButtonView>(R.id.history_details_repeat) }
    private val feedbackButton by lazy { findViewById<PrimaryButtonView>(R.id.history_details_feedback) }
    private val cancelButton by lazy { findViewById<PrimaryButtonView>(R.id.history_details_cancel) }
    private val payButton by lazy { findViewById<PrimaryButtonView>(R.id.history_details_pay) }

    fun bind(order: Order) {
        // Clearing first lets bind run again for a new or updated order without duplicating rows.
        content.removeAllViews()
        val inflater = LayoutInflater.from(context)
        // The basket group is found by comparing its title text with the BASKET description, so
        // item lines appear only if the mapper titles that group with the same string.
        val basketTitle = context.getString(PersonalFields.BASKET.getDescription())
        OrderDetailsMapper.buildOrderGroups(context, order).forEach { (title, rows) ->
            content.addView(TextView(context).apply {
                text = title
                setTextAppearance(R.style.HistoryDetailsSectionTitle)
            })
            rows.forEach { row ->
                content.addView(TextView(context).apply {
                    text = context.getString(R.string.history_details_row, row.title, row.value)
                    // Only rows flagged colored get a background; the rest keep the default.
                    if (row.colored) setBackgroundColor(row.backgroundColor)
                })
            }
            // A null cartOrder adds no item views.
            if (title == basketTitle) order.cartOrder?.forEach { line ->
                val itemView = inflater.inflate(R.layout.list_item_history_details_item, content, false)
                BasketItemViewHolder(itemView).bind(line)
                content.addView(itemView)
            }
        }
        // A null address from the mapper adds nothing.
        OrderDetailsMapper.describeDeliveryAddress(order)?.let { content.addView(TextView(context).apply { text = it }) }

        val status = StatusOrderManager.getOrderStatus(order)
        // Active means neither done nor canceled. A new order waiting for payment shows cancel and
        // pay; a done order shows only feedback.
        val active = status != OrderStatus.STATUS_DONE && status != OrderStatus.STATUS_CANCELED
        cancelButton.setVisible(status == OrderStatus.STATUS_NEW)
        // A null payment hides the pay button.
        payButton.setVisible(active && order.payment?.status == PaymentStatus.WAITING_FOR_PAYMENT)
        feedbackButton.setVisible(status == OrderStatus.STATUS_DONE)
    }

    /**
     * Each setter replaces any earlier listener on its button. The callback gets no argument, so
     * the caller must already hold the order.
     */
    fun setRepeatClick(click: () -> Unit) = repeatButton.setOnClickListener { click() }

    fun setWriteFeedback(click: () -> Unit) = feedbackButton.setOnClickListener { click() }

    fun setCancelClick(click: () -> Unit) = cancelButton.setOnClickListener { click() }

    fun setPayClick(click: () -> Unit) = payButton.setOnClickListener { click() }

    override fun showProgress() = progress.show()

    override fun hideProgress() = progress.hide()
}
