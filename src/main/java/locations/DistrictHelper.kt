/*
 * Looks up a district by its id given as a string, and turns a district into a location list entry
 * of district type.
 */
package locations

import com.norneno.data.dto.locations.District
import com.norneno.data.dto.locations.LocationModel
import com.norneno.data.dto.locations.LocationModelType
import ru.NorneNo.EssentukiShawerma.R

object DistrictHelper {
    /**
     * Ids are compared as text: "7" matches id 7 but "07" does not. The first match wins, and a
     * null id or list returns null.
     */
    fun findDistrict(districtId: String?, districts: List<District>?): District? {
        if (districtId != null && districts != null) {
            for (district in districts) {
                if (district.id.toString() == districtId) {
                    return district
                }
            }
        }
        return null
    }

    fun toLocationModel(district: District): LocationModel {
        return LocationModel(
                district.id.toString(),
                LocationModelType.DISTRICT,
                R.drawable.ic_map,
                district.name
        )
    }
}
