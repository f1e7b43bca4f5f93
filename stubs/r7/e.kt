// Stand-in for Google Play services maps: Marker (obfuscated r7.e); a position, b snippet, e setTag.
package r7

import com.google.android.gms.maps.model.LatLng

class e(val options: f_2) {
    var tag: Any? = null
        private set

    fun a(): LatLng = options.position
    fun b(): String? = options.snippet
    fun e(tag: Any?) {
        this.tag = tag
    }
}
