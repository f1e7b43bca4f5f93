/*
 * Pure JVM tests of the point-in-polygon check, of locating a district by coordinates, and of
 * finding a district by an id string. The two fixture districts are single squares that share the
 * 44.03 latitude edge, with Center to the north and Yuzhny to the south, so a lookup must choose
 * between neighbours.
 */
package locations

import app.options.DistrictLocator
import com.norneno.data.dto.geolocation.GeoCoordinates
import com.norneno.data.dto.locations.District
import map.MapUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Point in polygon and the district lookup of geolocation mode. */
class DistrictLookupTest {
    /**
     * Corners go south-west, south-east, north-east, north-west, with latitude first in
     * GeoCoordinates. The ring is not closed by repeating the first point.
     */
    private fun square(south: Double, west: Double, north: Double, east: Double) =
        arrayListOf(GeoCoordinates(south, west), GeoCoordinates(south, east), GeoCoordinates(north, east), GeoCoordinates(north, west))

    /**
     * Center covers latitude 44.03 to 44.06 and Yuzhny covers 44.01 to 44.03, both over longitude
     * 42.84 to 42.88.
     */
    private val center = District(101, "Center", polygons = District.Polygons(listOf(square(44.03, 42.84, 44.06, 42.88))))
    private val south = District(102, "Yuzhny", polygons = District.Polygons(listOf(square(44.01, 42.84, 44.03, 42.88))))

    @Test
    fun pointInsideAndOutsideASquare() {
        val area = square(0.0, 0.0, 10.0, 10.0)
        assertTrue(MapUtils.isPointInsideArea(GeoCoordinates(5.0, 5.0), area))
        // Longitude 10.5 lies just east of the square's edge at 10, and latitude -0.1 on the next
        // line lies just south of it.
        assertFalse(MapUtils.isPointInsideArea(GeoCoordinates(5.0, 10.5), area))
        assertFalse(MapUtils.isPointInsideArea(GeoCoordinates(-0.1, 5.0), area))
    }

    @Test
    fun districtFoundByItsPolygon() {
        val districts = listOf(center, south)
        // 44.045 falls only inside Center and 44.02 only inside Yuzhny. 44.1 lies north of both,
        // so no district is found.
        assertEquals(101, DistrictLocator.findDistrict(GeoCoordinates(44.045, 42.86), districts)?.id)
        assertEquals(102, DistrictLocator.findDistrict(GeoCoordinates(44.02, 42.86), districts)?.id)
        assertNull(DistrictLocator.findDistrict(GeoCoordinates(44.1, 42.86), districts))
        // A null district list gives null rather than failing.
        assertNull(DistrictLocator.findDistrict(GeoCoordinates(44.045, 42.86), null))
        // A district without polygons can never match a point.
        assertNull(DistrictLocator.findDistrict(GeoCoordinates(44.045, 42.86), listOf(District(103, "No map"))))
    }

    @Test
    fun districtIdLookupComparesAsText() {
        assertEquals(south, DistrictHelper.findDistrict("102", listOf(center, south)))
        // Ids are compared as text, so "0102" does not match 102 even though it would as a number.
        assertNull(DistrictHelper.findDistrict("0102", listOf(center, south)))
    }
}
