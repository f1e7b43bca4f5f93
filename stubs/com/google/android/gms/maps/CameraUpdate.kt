// Stand-in for Google Play services maps: CameraUpdate - either a target with a zoom, or bounds to
// fit into a width x height box with padding.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

class CameraUpdate(
    val target: LatLng? = null,
    val zoom: Float = 0f,
    val bounds: LatLngBounds? = null,
    val width: Int = 0,
    val height: Int = 0,
    val padding: Int = 0,
)
