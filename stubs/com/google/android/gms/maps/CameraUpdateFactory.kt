// Stand-in for Google Play services maps: CameraUpdateFactory.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

/**
 * Needs no maps initialisation, unlike Play services, whose factory throws until maps are
 * initialised.
 */
object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, width: Int, height: Int, padding: Int) =
        CameraUpdate(bounds = bounds, width = width, height = height, padding = padding)

    @JvmStatic
    fun newLatLngZoom(target: LatLng, zoom: Float) = CameraUpdate(target = target, zoom = zoom)
}
