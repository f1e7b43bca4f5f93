/*
 * Carries one past order as the server reports it in the order history: its number, dates, status
 * text, total, payment, lines, contact and address details.
 */
package com.norneno.data.dto.history

import com.norneno.data.dto.payment.Payment
import com.norneno.data.dto.pickup.PickupAddress
import java.util.Date

/**
 * Every field but date may be null; date falls back to the moment the object is built. status
 * holds the raw server name that OrderStatus lists, and cartOrder holds the lines whose fullCost
 * includes their modifiers.
 */
class Order(
    val id: String? = null,
    val number: String? = null,
    val date: Date = Date(),
    val datePreOrder: Date? = null,
    /** Time the order is expected to be ready or delivered; a running timer counts down to it. */
    val dateReady: Date? = null,
    val status: String? = null,
    val total: Double? = null,
    val payment: Payment? = null,
    val cartOrder: List<CartOrderItem>? = null,
    val deliveryMethod: String? = null,
    val discount: String? = null,
    val change: String? = null,
    val persons: String? = null,
    val comment: String? = null,
    val postcard: String? = null,
    val contactlessService: Boolean? = null,
    val cutlery: Boolean? = null,
    val notCallBack: Boolean? = null,
    val pickupAddress: PickupAddress? = null,
    val name: String? = null,
    val phone: String? = null,
    val phoneFormatId: String? = null,
    val recipientName: String? = null,
    val recipientPhone: String? = null,
    val recipientPhoneFormatId: String? = null,
    val zipCode: String? = null,
    val addressLine1: String? = null,
    val addressLine2: String? = null,
    val street: String? = null,
    val house: String? = null,
    val building: String? = null,
    val entrance: String? = null,
    val entranceCode: String? = null,
    val floor: String? = null,
    val apartment: String? = null,
    val addressString: String? = null,
)
