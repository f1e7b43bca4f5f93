/*
 * Maps each order status name from the server to its title string and color resource.
 */
package com.norneno.data.dto.history

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import ru.NorneNo.EssentukiShawerma.R

/** Order states by the name the server sends in Order.status. */
enum class OrderStatus(val serverName: String, @StringRes val titleRes: Int, @ColorRes val colorRes: Int) {
    STATUS_NEW("new", R.string.order_status_new, R.color.order_status_new),
    /**
     * Accepted, cooking and delivery share one active color, so only their titles tell them apart;
     * new, done and canceled each have their own color.
     */
    STATUS_ACCEPTED("accepted", R.string.order_status_accepted, R.color.order_status_active),
    STATUS_COOKING("cooking", R.string.order_status_cooking, R.color.order_status_active),
    STATUS_DELIVERY("delivery", R.string.order_status_delivery, R.color.order_status_active),
    STATUS_DONE("done", R.string.order_status_done, R.color.order_status_done),
    STATUS_CANCELED("canceled", R.string.order_status_canceled, R.color.order_status_canceled),
}
