// Stand-in for the app's Google Pay (Wallet API) result states; see GooglePayManager.
package com.norneno.domain.googlepay

enum class GooglePayStatus {
    GOOGLE_PAY_SUCCESS, GOOGLE_PAY_CANCELLED, GOOGLE_PAY_ERROR
}
