/*
 * A latitude and longitude pair; each defaults to 0.0 when omitted.
 */
package com.norneno.data.dto.geolocation

data class GeoCoordinates(val latitude: Double = 0.0, val longitude: Double = 0.0)
