// Stand-in for Google Play services maps: Marker, made from its options; it carries a tag.
package com.google.android.gms.maps.model

class Marker(val options: MarkerOptions) {
    var tag: Any? = null

    val position: LatLng get() = options.position
    val snippet: String? get() = options.snippet
}
