// Stand-in for maps-utils PolyUtil (obfuscated p9.b_2): a(lat, lng, polygon, geodesic) is
// containsLocation, done as an even-odd ray cast on plain lat/lng (the geodesic flag is ignored).
package p9

import com.google.android.gms.maps.model.LatLng

object b_2 {
    @JvmStatic
    fun a(latitude: Double, longitude: Double, polygon: List<LatLng>, geodesic: Boolean): Boolean {
        var inside = false
        var j = polygon.size - 1
        for (i in polygon.indices) {
            val a = polygon[i]
            val b = polygon[j]
            if ((a.latitude > latitude) != (b.latitude > latitude) &&
                longitude < (b.longitude - a.longitude) * (latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude
            ) {
                inside = !inside
            }
            j = i
        }
        return inside
    }
}
