// Stand-in for Google Play services maps: CameraUpdateFactory (obfuscated p7.b_2);
// a is newLatLngBounds(bounds, width, height, padding), b is newLatLngZoom(target, zoom).
package p7

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

object b_2 {
    @JvmStatic
    fun a(bounds: LatLngBounds, width: Int, height: Int, padding: Int) =
        p7.a(bounds = bounds, width = width, height = height, padding = padding)

    @JvmStatic
    fun b(target: LatLng, zoom: Float) = p7.a(target = target, zoom = zoom)
}
