// Stand-in for Google Play services maps: the LatLng value class.
package com.google.android.gms.maps.model

/**
 * Keeps the values as given, unlike the real LatLng, which clamps latitude to ±90 and wraps
 * longitude.
 */
data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)
