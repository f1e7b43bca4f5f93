/*
 * Helpers for placing the user on a map: findDistrict picks the district whose area contains a
 * point, createMarker renders a drawable into a bitmap for the user's position, and
 * isLocationUnavailable tells whether a position can be read at all. They share no state and may
 * be called in any order.
 */
package app.options

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.norneno.data.dto.geolocation.GeoCoordinates
import com.norneno.data.dto.locations.District
import map.MapUtils
import ru.NorneNo.EssentukiShawerma.R

object DistrictLocator {

    /**
     * The bitmap to draw and where to draw it; createMarker passes the coordinates through
     * unchanged, so they may be null.
     */
    class MarkerData(val coordinates: GeoCoordinates?, val bitmap: Bitmap)

    /** The first district one of whose polygons holds the point. */
    fun findDistrict(point: GeoCoordinates, districts: List<District>?): District? =
        districts?.firstOrNull { district ->
            district.polygons?.coordinates?.any { MapUtils.isPointInsideArea(point, it) } == true
        }

    /** Marker at the user's location: the drawable named mapDataName (the pin if none), width x height scaled by iconScale. */
    fun createMarker(context: Context?, userLocation: GeoCoordinates?, mapDataName: String?, width: Int, height: Int, iconScale: Int): MarkerData? {
        context ?: return null
        // A null name and a name that getIdentifier can't resolve both give 0, which selects the
        // pin drawable on the next line.
        val drawableId = mapDataName?.let { context.resources.getIdentifier(it, "drawable", context.packageName) } ?: 0
        val drawable = ContextCompat.getDrawable(context, if (drawableId != 0) drawableId else R.drawable.ic_mappin) ?: return null
        // The bounds match the bitmap size, so the drawable fills the bitmap exactly; for example,
        // width 24, height 32 and iconScale 3 give a 72 x 96 bitmap.
        drawable.setBounds(0, 0, width * iconScale, height * iconScale)
        val bitmap = Bitmap.createBitmap(width * iconScale, height * iconScale, Bitmap.Config.ARGB_8888)
        drawable.draw(android.graphics.Canvas(bitmap))
        return MarkerData(userLocation, bitmap)
    }

    fun isLocationUnavailable(context: Context): Boolean {
        // Either fine or coarse permission counts as granted.
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // getProviders(true) lists only enabled providers, so location also counts as unavailable
        // when every provider is switched off.
        return !granted || manager.getProviders(true).isEmpty()
    }
}
