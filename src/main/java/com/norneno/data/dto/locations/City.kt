/*
 * A city with its zone, currency, coordinates, districts and pickup points; LocationPref stores
 * the chosen one and derives the delivery or pickup modes from its lists.
 */
package com.norneno.data.dto.locations

import com.norneno.data.dto.BaseCoordinates
import com.norneno.data.dto.pickup.PickupAddress

data class City(
    val id: Int = 0,
    val name: String = "",
    val zone: String? = null,
    val currencyCode: String? = null,
    val coordinates: BaseCoordinates? = null,
    val districts: List<District>? = null,
    val pickupAddresses: MutableList<PickupAddress>? = null,
)
