/*
 * Groups Google Maps helpers: building a district marker from DistrictLocator's result, getting
 * the device location once, testing a point against a polygon, and placing pickup markers with a
 * fitted camera. requestCurrentLocation tries the cached last location first. Only when that is
 * null does it start high-accuracy updates, and its callback unregisters itself after the first
 * non-empty batch. addPickupMarkers stores each pickup id as the marker snippet, which
 * PickupInfoWindowAdapter reads back to find the address it shows.
 */
package map

import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.os.Looper
import androidx.core.content.ContextCompat
import app.bottomdialog.ColorUtils
import app.options.DistrictLocator
import app.options.ImageUtils
import com.norneno.data.dto.geolocation.GeoCoordinates
import com.norneno.data.dto.pickup.PickupAddress
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.utility.RealMetricsUtils
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.PolyUtil
import ru.NorneNo.EssentukiShawerma.R

object MapUtils {
    /**
     * Returns null when DistrictLocator.createMarker yields nothing. The anchor (0.5, 1) puts the
     * icon's bottom centre on the coordinates, so the pin tip marks the spot. The snippet is set
     * only outside geolocation mode; a marker with no snippet never matches a district in
     * DistrictInfoWindowAdapter.
     */
    fun createMarkerOptions(
        context: Context?,
        userLocation: GeoCoordinates?,
        mapDataName: String?,
        width: Int,
        height: Int,
        iconScale: Int,
        snippet: String
    ) : MarkerOptions? = DistrictLocator.createMarker(context, userLocation, mapDataName, width, height, iconScale)
            ?.let { result ->
                val markerOptions = MarkerOptions().position(result.coordinates.toLatLng())
                    .icon(BitmapDescriptorFactory.fromBitmap(result.bitmap))
                    .anchor(0.5f, 1f)
                if (!SettingsPref.isGeolocationMode) {
                    markerOptions.snippet(snippet)
                }
                markerOptions
            }

    fun requestCurrentLocation(context: Context, locationListener: (GeoCoordinates) -> Unit) {
        // Held in a variable so the callback can unregister itself
        lateinit var locationCallback: LocationCallback
        // The loading view is shown at once. It is hidden when location is unavailable, when a
        // last location arrives, or when the first update batch arrives.
        val loadingView = LoadingView(context).apply { show() }
        val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
        // Intervals are in milliseconds: updates about every 10 s and never faster than every 5 s.
        // Only the first non-empty batch is used.
        val locationRequest: LocationRequest = LocationRequest.create().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            interval = 10000
            fastestInterval = 5000
        }

        locationCallback = object: LocationCallback() {
            override fun onLocationResult(result: LocationResult?) {
                result ?: return
                if (result.locations.isNotEmpty()) {
                    // A batch may hold several fixes in time order; the last one is the newest.
                    val location = result.locations.last()
                    loadingView.hide()
                    locationListener(GeoCoordinates(location.latitude, location.longitude))
                    // Removing updates right after delivery means the listener fires once for this
                    // request.
                    fusedLocationClient.removeLocationUpdates(locationCallback)
                }
            }
        }
        // When location is unavailable, the method hides the loading view and returns here; no
        // request is made.
        if (DistrictLocator.isLocationUnavailable(context)) return loadingView.hide()
        fusedLocationClient.lastLocation.apply {
            addOnSuccessListener { location: Location? ->
                if (location != null) {
                    loadingView.hide()
                    locationListener(GeoCoordinates(location.latitude, location.longitude))
                } else {
                    // A null last location, for example when no fix is cached yet, starts live
                    // updates. They run on the main looper, so the callback and listener run on
                    // the UI thread.
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
                }
            }
        }

    }

    /**
     * A null coordinate becomes LatLng(0.0, 0.0) rather than throwing, so a missing position lands
     * at latitude 0, longitude 0.
     */
    private fun GeoCoordinates?.toLatLng() = if (this == null) LatLng(0.0, 0.0) else LatLng(latitude, longitude)
    fun LatLng?.toGeoCoordinates() = if (this == null) GeoCoordinates(0.0, 0.0) else GeoCoordinates(latitude, longitude)

    fun warmUp(context: Context) {
    }

    fun isPointInsideArea(point: GeoCoordinates, points: ArrayList<GeoCoordinates>): Boolean {
        val polygon = points.map { it.toLatLng() }
        // Passing true makes the polygon edges geodesic: they are great-circle segments, not
        // straight lines on the flat map.
        return PolyUtil.containsLocation(point.latitude, point.longitude, polygon, true)
    }

    fun addPickupMarkers(context: Context, googleMap: GoogleMap, pickups: List<PickupAddress>): List<Marker> {
        // This early return also skips setting the info-window adapter and moving the camera.
        if (pickups.isEmpty()) {
            return listOf()
        }

        // The pin is tinted with the accent colour. If the drawable is missing, bitmap stays null
        // and markers keep the default icon.
        val icon = ContextCompat.getDrawable(context, R.drawable.ic_mappin_wide)
        icon?.setTint(ColorUtils.getAccentColor(context))
        val bitmap: Bitmap? = icon?.let { ImageUtils.drawableToBitmap(it) }

        val markers = mutableListOf<Marker>()
        val builder = LatLngBounds.builder()

        pickups.forEach { pickup ->
            if (pickup.coordinates != null && pickup.coordinates.areInitCoordinates()) {
                // Pickups with null coordinates or failing areInitCoordinates are skipped and left
                // out of the bounds. Nullable Float latitude and longitude are widened to Double,
                // with 0 for null.
                val latLng = LatLng(
                    (pickup.coordinates.latitude ?: 0f).toDouble(),
                    (pickup.coordinates.longitude ?: 0f).toDouble()
                )
                builder.include(latLng)

                // The snippet is the id string that PickupInfoWindowAdapter matches. The tag also
                // holds the id for code that handles marker taps.
                val markerOptions = MarkerOptions().position(latLng)
                    .snippet(pickup.id.toString())
                if (bitmap != null) {
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                }
                // If addMarker returns null, the marker is left out of the returned list and the
                // camera count, although its position is already in the bounds.
                googleMap.addMarker(markerOptions)?.let {
                    it.tag = pickup.id
                    markers.add(it)
                }
            }
        }
        // The adapter receives every pickup, including skipped ones, so any marker whose snippet
        // matches a pickup id can show a window.
        googleMap.setInfoWindowAdapter(PickupInfoWindowAdapter(context, pickups))
        val cameraPadding = context.resources.getDimensionPixelOffset(R.dimen.about_camera_height)
        // The map padding is one tenth of the camera height; for example, 200 px gives 20 px.
        val mapPadding = (cameraPadding * 0.1).toInt()
        val deviceWidth = RealMetricsUtils.getWidth(context)
        // With two or more markers, the bounds are fitted into an area deviceWidth wide and
        // cameraPadding tall, inset by mapPadding. A single marker gets zoom 15 at its own
        // position. With no markers the camera stays where it is.
        if (markers.size > 1) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), deviceWidth, cameraPadding, mapPadding))
        } else if (1 == markers.size) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers[0].position, 15f))
        }
        return markers
    }
}
