/*
 * Payment kinds by server name; Payment counts every type but OFFLINE as online.
 */
package com.norneno.data.dto.payment

import com.google.gson.annotations.SerializedName

enum class PaymentType {
    @SerializedName("offline") OFFLINE,
    @SerializedName("online") ONLINE,
    @SerializedName("google_pay") GOOGLE_PAY
}
