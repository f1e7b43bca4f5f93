package com.norneno.domain.managers

import android.content.Context
import androidx.core.content.ContextCompat
import app.bottomdialog.ResourceUtils
import com.norneno.data.dto.history.Order
import com.norneno.data.dto.history.OrderStatus
import java.util.Date
import java.util.concurrent.TimeUnit

object StatusOrderManager {

    /**
     * Matching ignores case and surrounding spaces. A null status matches nothing.
     */
    private fun find(status: String?): OrderStatus? =
        OrderStatus.values().firstOrNull { it.serverName.equals(status?.trim(), ignoreCase = true) }

    /** An unknown or missing status counts as a new order. */
    fun getOrderStatus(order: Order): OrderStatus = find(order.status) ?: OrderStatus.STATUS_NEW

    /** The status as the user reads it; a status the app does not know is shown as the server sent it. */
    fun normalizeName(status: String?): String = find(status)?.let { ResourceUtils.getString(it.titleRes) } ?: status.orEmpty()

    fun getStatusBackgroundColor(context: Context, order: Order): Int =
        ContextCompat.getColor(context, getOrderStatus(order).colorRes)

    /** A still running order whose ready time lies ahead. */
    fun isTimerOrder(order: Order): Boolean {
        // Done and cancelled orders never show a timer, whatever their ready time.
        val status = getOrderStatus(order)
        return status != OrderStatus.STATUS_DONE && status != OrderStatus.STATUS_CANCELED &&
            order.dateReady?.after(Date()) == true
    }

    /** Whole minutes until the ready time, rounded up. */
    fun minutesLeft(order: Order): Long {
        val ms = (order.dateReady?.time ?: 0L) - System.currentTimeMillis()
        // This is ceiling division: 61 000 ms left gives 2 and 60 000 gives 1. No ready time gives
        // 0.
        return if (ms <= 0) 0 else (ms + TimeUnit.MINUTES.toMillis(1) - 1) / TimeUnit.MINUTES.toMillis(1)
    }
}
