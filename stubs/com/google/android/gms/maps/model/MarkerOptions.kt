// Stand-in for Google Play services maps: MarkerOptions. Setters change this object and return it.
package com.google.android.gms.maps.model

class MarkerOptions {
    var position = LatLng(0.0, 0.0)
    var icon: BitmapDescriptor? = null
    var anchorU = 0.5f
    var anchorV = 1f
    var snippet: String? = null

    fun position(position: LatLng) = apply { this.position = position }
    fun icon(icon: BitmapDescriptor) = apply { this.icon = icon }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
    fun snippet(snippet: String?) = apply { this.snippet = snippet }
}
