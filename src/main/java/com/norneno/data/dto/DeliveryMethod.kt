package com.norneno.data.dto

/** How an offer may be received; a null method on an offer means any. */
enum class DeliveryMethod { PICKUP, COURIER }
