/*
 * A pickup point: a branch with its street address and map coordinates.
 */
package com.norneno.data.dto.pickup

import com.norneno.data.dto.BaseBranch
import com.norneno.data.dto.BaseCoordinates
import com.norneno.data.dto.delivery.WorkTime

class PickupAddress(
    id: Int = 0,
    name: String = "",
    workTime: WorkTime? = null,
    phone: String? = null,
    val address: String = "",
    val coordinates: BaseCoordinates? = null,
) : BaseBranch(id, name, workTime, phone) {

    /**
     * Name first when present, e.g. "Centre" and "Main 1" give "Centre, Main 1"; an empty name
     * gives the address alone.
     */
    fun getShowingPickupAddress(): String = if (name.isEmpty()) address else "$name, $address"

    /**
     * Equal by id and address; hashCode uses id only, which any equal pair shares.
     */
    override fun equals(other: Any?) = other is PickupAddress && other.id == id && other.address == address
    override fun hashCode() = id
}
