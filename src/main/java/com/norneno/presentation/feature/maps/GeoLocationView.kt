package com.norneno.presentation.feature.maps

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.norneno.data.dto.geolocation.GeoCoordinates
import map.MapUtils
import map.MapUtils.toGeoCoordinates
import ru.NorneNo.EssentukiShawerma.R

/** Map with a pin fixed at its centre: the point under the pin is the chosen one. */
class GeoLocationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), LifecycleObserver {

    val mapView = MapView(context)
    private var cameraMoveListener: ((GeoCoordinates) -> Unit)? = null
    private var located = false

    init {
        addView(mapView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(ImageView(context).apply { setImageResource(R.drawable.ic_mappin) },
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Reports only when the camera settles, so listeners get the point under the pin once per
        // move rather than on every frame.
        mapView.map.onCameraIdle = { cameraMoveListener?.invoke(mapView.map.target.toGeoCoordinates()) }
    }

    /** Without a point the camera goes to the device location once it is known. */
    fun setLocation(point: GeoCoordinates?, animate: Boolean, showMarker: Boolean, radius: Int) {
        if (point == null) {
            // Re-enters with the device location once it arrives.
            MapUtils.requestCurrentLocation(context) { setLocation(it, animate, showMarker, radius) }
            return
        }
        // Marks that the map has a point, so a listener set later is told the centre at once.
        located = true
        // Always zoom level 16, and the move is not animated.
        mapView.map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(point.latitude, point.longitude), 16f))
    }

    /** Also reports the current centre at once when a location is already set. */
    fun setCameraMoveListener(listener: (GeoCoordinates) -> Unit) {
        cameraMoveListener = listener
        // Without this, a listener set after the camera moved would wait for the next idle.
        if (located) listener(mapView.map.target.toGeoCoordinates())
    }
}
