// Stand-in for Google Play services maps: GoogleMap kept in memory - markers, polygons, the info
// window adapter and the camera. The camera uses the Web Mercator projection of the real maps.
package com.google.android.gms.maps

import android.graphics.PointF
import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.tan

class GoogleMap {

    interface InfoWindowAdapter {
        fun getInfoContents(marker: Marker): View?
        fun getInfoWindow(marker: Marker): View?
    }

    val markers = mutableListOf<Marker>()
    val polygons = mutableListOf<List<LatLng>>()
    var infoWindowAdapter: InfoWindowAdapter? = null
        private set
    var target = LatLng(0.0, 0.0)
    var zoom = 12f
    var width = 0
    var height = 0
    var onCameraIdle: (() -> Unit)? = null
    var onMapClick: ((LatLng) -> Unit)? = null
    var onInfoWindowClick: ((Marker) -> Unit)? = null
    var onChanged: (() -> Unit)? = null

    fun addMarker(options: MarkerOptions): Marker? = Marker(options).also {
        markers.add(it)
        onChanged?.invoke()
    }

    fun addPolygon(points: List<LatLng>) {
        polygons.add(points)
        onChanged?.invoke()
    }

    fun clear() {
        markers.clear()
        polygons.clear()
        onChanged?.invoke()
    }

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) {
        infoWindowAdapter = adapter
    }

    fun moveCamera(update: CameraUpdate) {
        val bounds = update.bounds
        if (bounds == null) {
            target = update.target ?: target
            zoom = update.zoom
        } else {
            val sw = world(bounds.southwest, 0f)
            val ne = world(bounds.northeast, 0f)
            target = LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2)
            val w = (update.width - 2 * update.padding).coerceAtLeast(1)
            val h = ((if (update.height > 0) update.height else height) - 2 * update.padding).coerceAtLeast(1)
            val spanX = max(ne.x - sw.x, 1e-9f)
            val spanY = max(sw.y - ne.y, 1e-9f)
            zoom = min(log2(w / spanX), log2(h / spanY)).toFloat().coerceIn(2f, 18f)
        }
        onChanged?.invoke()
        // The idle callback runs at once, inside moveCamera, while the real map reports camera
        // idle later, once the move has finished.
        onCameraIdle?.invoke()
    }

    /** Screen point of a coordinate for the current camera and view size. */
    fun toScreen(point: LatLng): PointF {
        val p = world(point, zoom)
        val c = world(target, zoom)
        return PointF(p.x - c.x + width / 2f, p.y - c.y + height / 2f)
    }

    /** Coordinate under a screen point. */
    fun fromScreen(x: Float, y: Float): LatLng {
        val c = world(target, zoom)
        val size = 256.0 * 2.0.pow(zoom.toDouble())
        val wx = (c.x + x - width / 2f) / size
        val wy = (c.y + y - height / 2f) / size
        val lat = Math.toDegrees(2 * atan(exp(PI * (1 - 2 * wy))) - PI / 2)
        return LatLng(lat, wx * 360.0 - 180.0)
    }

    private fun world(point: LatLng, zoom: Float): PointF {
        val size = 256.0 * 2.0.pow(zoom.toDouble())
        val lat = Math.toRadians(point.latitude.coerceIn(-85.0, 85.0))
        val x = (point.longitude + 180.0) / 360.0 * size
        val y = (1 - ln(tan(lat) + 1 / kotlin.math.cos(lat)) / PI) / 2 * size
        return PointF(x.toFloat(), y.toFloat())
    }
}
