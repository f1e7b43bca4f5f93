/*
 * A delivery district: a branch with its work time and phone, plus the polygons that outline its
 * area.
 */
package com.norneno.data.dto.locations

import com.norneno.data.dto.BaseBranch
import com.norneno.data.dto.delivery.WorkTime
import com.norneno.data.dto.geolocation.GeoCoordinates

class District(
    id: Int = 0,
    name: String = "",
    workTime: WorkTime? = null,
    phone: String? = null,
    val polygons: Polygons? = null,
) : BaseBranch(id, name, workTime, phone) {

    class Polygons(val coordinates: List<ArrayList<GeoCoordinates>>? = null)

    /**
     * Equal by id and name; hashCode uses id only, which equal districts always share.
     */
    override fun equals(other: Any?) = other is District && other.id == id && other.name == name
    override fun hashCode() = id
}
