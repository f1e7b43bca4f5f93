/*
 * Shows the city's pickup points and delivery districts on a map that fills the frame, and reports
 * the user's picks through two callbacks. setFilters clears the map and redraws it from
 * LocationPref: district outlines with an optional centre marker each, a camera fit around them,
 * then pickup markers added through MapUtils. It also replaces the map's click handlers. The
 * callbacks are read only when a tap happens, so they can be set before or after setFilters.
 * Calling setFilters again with other flags rebuilds the map from scratch.
 */
package com.norneno.presentation.feature.pickup.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import app.options.DistrictLocator
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.norneno.data.dto.locations.District
import com.norneno.data.dto.pickup.PickupAddress
import com.norneno.data.pref.LocationPref
import map.DistrictInfoWindowAdapter
import map.MapUtils
import map.MapUtils.toGeoCoordinates

/** Map of the city's pickup points (markers) and delivery districts (polygons). */
class BranchAddressMapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /**
     * Public and added as the only child in init, sized to match the parent in both directions.
     */
    val mapView = MapView(context)
    private var selectAddressListener: ((PickupAddress) -> Unit)? = null
    /**
     * The second argument tells where the pick came from: "FROM_POLYGON" for a tap inside a
     * district, "FROM_POPUP" for a tap on a district marker's popup.
     */
    private var selectDistrictListener: ((District, String) -> Unit)? = null

    init {
        addView(mapView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setSelectAddressListener(listener: (PickupAddress) -> Unit) {
        selectAddressListener = listener
    }

    fun setSelectDistrictListener(listener: (District, String) -> Unit) {
        selectDistrictListener = listener
    }

    /**
     * Pickup markers open the pickup popup; districts are drawn as polygons (a tap inside one picks
     * it) and, when pickups are not shown, get a marker whose popup picks the district too.
     */
    fun setFilters(showPickups: Boolean, showDistricts: Boolean) {
        val map = mapView.map
        // Earlier markers and polygons are removed, so repeated calls with other flags do not
        // stack drawings on top of each other.
        map.clear()
        val pickups = LocationPref.pickupAddresses
        // With no stored city the list is empty, so nothing is drawn and a map tap finds no
        // district.
        val districts = LocationPref.city?.districts.orEmpty()
        if (showDistricts) {
            val bounds = LatLngBounds.builder()
            // Stays false when no polygon has points; the camera is then left where it was,
            // because building LatLngBounds from no points throws IllegalStateException.
            var drawn = false
            districts.forEach { district ->
                district.polygons?.coordinates?.forEach { polygon ->
                    val points = polygon.map { LatLng(it.latitude, it.longitude) }
                    // Skips only this empty polygon; the loop goes on with the district's next
                    // polygon.
                    if (points.isEmpty()) return@forEach
                    map.addPolygon(points)
                    points.forEach { bounds.include(it) }
                    drawn = true
                    if (!showPickups) {
                        // The centre is the plain average of the vertices, e.g. (0,0), (0,2),
                        // (2,2), (2,0) gives (1,1); a district with several polygons gets one
                        // marker per polygon.
                        val centre = LatLng(points.sumOf { it.latitude } / points.size, points.sumOf { it.longitude } / points.size)
                        // The district id is stored as text in the snippet, and the info-window
                        // click matches it back to a district.
                        map.addMarker(MarkerOptions().position(centre).snippet(district.id.toString()))
                    }
                }
            }
            // The district popup adapter is set only when district markers were added, i.e. when
            // pickups are hidden.
            if (!showPickups) map.setInfoWindowAdapter(DistrictInfoWindowAdapter(context, districts))
            // Fits every drawn point into the full screen width and half the screen height, with
            // no padding.
            if (drawn) map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels / 2, 0))
            // Set only when districts are shown; DistrictLocator looks up the district holding the
            // tapped point, and a null result sends nothing.
            map.onMapClick = { point ->
                DistrictLocator.findDistrict(point.toGeoCoordinates(), districts)?.let { selectDistrictListener?.invoke(it, "FROM_POLYGON") }
            }
        }
        if (showPickups) MapUtils.addPickupMarkers(context, map, pickups)
        // Replaced on every call, whatever the flags, so the handler always reflects the latest
        // filters.
        map.onInfoWindowClick = { marker ->
            val id = marker.snippet
            if (showPickups) {
                // The marker snippet is compared with each pickup id as text; if nothing matches,
                // no callback fires.
                pickups.find { it.id.toString() == id }?.let { selectAddressListener?.invoke(it) }
            } else {
                // With pickups hidden, only the district markers are present, and their snippets
                // hold district ids.
                districts.find { it.id.toString() == id }?.let { selectDistrictListener?.invoke(it, "FROM_POPUP") }
            }
        }
    }
}
