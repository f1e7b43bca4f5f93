/*
 * Payment states; Gson maps the lower-case server names in SerializedName to the constants.
 */
package com.norneno.data.dto.payment

import com.google.gson.annotations.SerializedName

enum class PaymentStatus {
    @SerializedName("waiting_for_payment") WAITING_FOR_PAYMENT,
    @SerializedName("paid") PAID,
    @SerializedName("canceled") CANCELED
}
