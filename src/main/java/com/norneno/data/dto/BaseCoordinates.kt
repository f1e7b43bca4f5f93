/*
 * Holds a point. areInitCoordinates treats null or zero in either part as unset, so (0, 5) gives
 * false.
 */
package com.norneno.data.dto

data class BaseCoordinates(val latitude: Float? = null, val longitude: Float? = null) {
    fun areInitCoordinates(): Boolean = (latitude ?: 0f) != 0f && (longitude ?: 0f) != 0f
}
