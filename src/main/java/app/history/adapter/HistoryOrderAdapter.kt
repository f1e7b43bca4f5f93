/*
 * Shows a list of history orders, each as one of two custom row views: the timer layout when
 * StatusOrderManager.isTimerOrder accepts the order, otherwise the plain layout. Both holders pass
 * the order, the click callback and the map and pay listeners into their view, and restore whether
 * the order's details are expanded. Expansion state lives in the adapter's expandedOrderIds, keyed
 * by order id, so a recycled view shows the state of the order now bound to it rather than the
 * previous one. Assigning the map or pay listener rebinds every row so visible views receive the
 * new callback.
 */
package app.history.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norneno.data.dto.history.Order
import com.norneno.domain.managers.StatusOrderManager
import com.norneno.presentation.feature.history.view.HistoryOrderItemView
import com.norneno.presentation.feature.history.view.HistoryTimeOrderItemView
import ru.NorneNo.EssentukiShawerma.R
import app.ui.loadmore.BaseListAdapter
import com.norneno.data.dto.payment.Payment

class HistoryOrderAdapter : BaseListAdapter() {

    /**
     * Must be assigned before any row is clicked; the click lambdas read it only when invoked, so
     * an unassigned value throws UninitializedPropertyAccessException at click time, not at bind
     * time.
     */
    lateinit var listener: ((Order) -> Unit)

    var mapClickListener: ((Order) -> Unit)? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var payClickListener: ((String, Payment) -> Unit)? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * A single bound reference to refreshItem, passed to every timer row; the row view can call it
     * with a position to have just that row rebound.
     */
    private val itemChangedRef = ::refreshItem

    // Ids of the orders whose details are currently expanded
    private val expandedOrderIds = mutableSetOf<String>()

    private fun refreshItem(position: Int) {
        notifyItemChanged(position)
    }

    /**
     * Every data item is cast to Order, so an item of another type throws ClassCastException here
     * and in bindItem.
     */
    override fun getDataViewType(position: Int): Int {
        return when {
            StatusOrderManager.isTimerOrder(getItem(position) as Order) -> VIEW_TYPE_ORDER_TIMER
            else -> VIEW_TYPE_ORDER
        }
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_ORDER_TIMER -> {
                val itemView = layoutInflater.inflate(
                    R.layout.list_item_history_order_time,
                    parent,
                    false
                )
                TimeOrderViewHolder(itemView)
            }
            else -> {
                val itemView = layoutInflater.inflate(
                    R.layout.list_item_history_order,
                    parent,
                    false
                )
                OrderViewHolder(itemView)
            }
        }
    }

    override fun bindItem(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is OrderViewHolder -> holder.bind(getItem(position) as Order)
            is TimeOrderViewHolder -> holder.bind(getItem(position) as Order)
        }
    }

    inner class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val view = itemView as HistoryOrderItemView
        private var order: Order? = null

        /**
         * Registered once per holder, the listener reads the holder's current order, so after
         * recycling it records toggles under the id of the order now shown; orders with a null id
         * are never stored and always bind collapsed.
         */
        init {
            view.setExpandListener(object : ExpandListener {
                override fun onExpandChanged(expanded: Boolean) {
                    order?.id?.let { id ->
                        if (expanded) {
                            expandedOrderIds += id
                        } else {
                            expandedOrderIds -= id
                        }
                    }
                }
            })
        }

        fun bind(order: Order) {
            this.order = order
            view.bind(order) { listener(order) }
            // Applied without animation so a recycled view jumps straight to this order's state; a
            // null id makes the expression false.
            view.setExpanded(order.id?.let { id -> id in expandedOrderIds } == true, animate = false)
            view.setMapClickListener(mapClickListener)
            view.setPayClickListener(payClickListener)
        }
    }

    inner class TimeOrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val view = itemView as HistoryTimeOrderItemView
        private var order: Order? = null

        init {
            view.setExpandListener(object : ExpandListener {
                override fun onExpandChanged(expanded: Boolean) {
                    order?.id?.let { id ->
                        if (expanded) {
                            expandedOrderIds += id
                        } else {
                            expandedOrderIds -= id
                        }
                    }
                }
            })
        }

        fun bind(order: Order) {
            this.order = order
            // Passes the position as of this bind, along with itemChangedRef, so the timer view
            // can request a rebind of its own row.
            view.bind(order, { listener(order) }, itemChangedRef, adapterPosition)
            view.setExpanded(order.id?.let { id -> id in expandedOrderIds } == true, animate = false)
            view.setMapClickListener(mapClickListener)
            view.setPayClickListener(payClickListener)
        }
    }

    /**
     * Called by the row views when the user toggles details; the holders use it to keep
     * expandedOrderIds in step with what is shown.
     */
    interface ExpandListener {
        fun onExpandChanged(expanded: Boolean)
    }

    companion object {
        private const val VIEW_TYPE_ORDER = 0
        private const val VIEW_TYPE_ORDER_TIMER = 1
    }
}
