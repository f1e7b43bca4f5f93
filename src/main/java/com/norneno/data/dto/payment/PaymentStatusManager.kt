/*
 * Turns a payment status into its display text; PAID and CANCELED have their own strings, while
 * null and WAITING_FOR_PAYMENT both give the waiting text.
 */
package com.norneno.data.dto.payment

import app.bottomdialog.ResourceUtils
import ru.NorneNo.EssentukiShawerma.R

object PaymentStatusManager {
    fun translate(status: PaymentStatus?): String = ResourceUtils.getString(
        when (status) {
            PaymentStatus.PAID -> R.string.payment_status_paid
            PaymentStatus.CANCELED -> R.string.payment_status_canceled
            else -> R.string.payment_status_waiting
        }
    )
}
