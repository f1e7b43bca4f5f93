package locations

import app.options.DistrictLocator
import com.google.android.gms.maps.model.LatLng
import com.norneno.data.dto.geolocation.GeoCoordinates
import com.norneno.data.dto.locations.District
import map.MapUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Point in polygon (maps-utils stand-in) and the district lookup of geolocation mode. */
class DistrictLookupTest {
    private fun square(south: Double, west: Double, north: Double, east: Double) =
        arrayListOf(GeoCoordinates(south, west), GeoCoordinates(south, east), GeoCoordinates(north, east), GeoCoordinates(north, west))

    private val center = District(101, "Center", polygons = District.Polygons(listOf(square(44.03, 42.84, 44.06, 42.88))))
    private val south = District(102, "Yuzhny", polygons = District.Polygons(listOf(square(44.01, 42.84, 44.03, 42.88))))

    @Test
    fun pointInsideAndOutsideASquare() {
        val area = square(0.0, 0.0, 10.0, 10.0)
        assertTrue(MapUtils.isPointInsideArea(GeoCoordinates(5.0, 5.0), area))
        assertFalse(MapUtils.isPointInsideArea(GeoCoordinates(5.0, 10.5), area))
        assertFalse(MapUtils.isPointInsideArea(GeoCoordinates(-0.1, 5.0), area))
    }

    @Test
    fun concavePolygonExcludesItsNotch() {
        // A U shape: the notch between the arms is outside.
        val u = listOf(LatLng(0.0, 0.0), LatLng(0.0, 3.0), LatLng(3.0, 3.0), LatLng(3.0, 2.0),
            LatLng(1.0, 2.0), LatLng(1.0, 1.0), LatLng(3.0, 1.0), LatLng(3.0, 0.0))
        assertTrue(p9.b_2.a(2.0, 0.5, u, true))
        assertTrue(p9.b_2.a(2.0, 2.5, u, true))
        assertFalse(p9.b_2.a(2.0, 1.5, u, true))
        assertTrue(p9.b_2.a(0.5, 1.5, u, true))
    }

    @Test
    fun districtFoundByItsPolygon() {
        val districts = listOf(center, south)
        assertEquals(101, DistrictLocator.findDistrict(GeoCoordinates(44.045, 42.86), districts)?.id)
        assertEquals(102, DistrictLocator.findDistrict(GeoCoordinates(44.02, 42.86), districts)?.id)
        assertNull(DistrictLocator.findDistrict(GeoCoordinates(44.1, 42.86), districts))
        assertNull(DistrictLocator.findDistrict(GeoCoordinates(44.045, 42.86), null))
        assertNull(DistrictLocator.findDistrict(GeoCoordinates(44.045, 42.86), listOf(District(103, "No map"))))
    }

    @Test
    fun districtIdLookupComparesAsText() {
        assertEquals(south, DistrictHelper.findDistrict("102", listOf(center, south)))
        assertNull(DistrictHelper.findDistrict("0102", listOf(center, south)))
    }
}
