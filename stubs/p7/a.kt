// Stand-in for Google Play services maps: CameraUpdate (obfuscated p7.a) - either a target with a
// zoom, or bounds to fit into a width x height box with padding.
package p7

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

class a(
    val target: LatLng? = null,
    val zoom: Float = 0f,
    val bounds: LatLngBounds? = null,
    val width: Int = 0,
    val height: Int = 0,
    val padding: Int = 0,
)
