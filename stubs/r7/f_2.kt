// Stand-in for Google Play services maps: MarkerOptions (obfuscated r7.f_2). Setters change this
// object and return it: y position, u icon, a anchor, z snippet.
package r7

import com.google.android.gms.maps.model.LatLng

class f_2 {
    var position = LatLng(0.0, 0.0)
    var icon: r7.a? = null
    var anchorU = 0.5f
    var anchorV = 1f
    var snippet: String? = null

    fun y(position: LatLng) = apply { this.position = position }
    fun u(icon: r7.a) = apply { this.icon = icon }
    fun a(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
    fun z(snippet: String?) = apply { this.snippet = snippet }
}
