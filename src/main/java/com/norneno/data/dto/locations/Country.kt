/*
 * A country with its flag, zone, phone format id and cities.
 */
package com.norneno.data.dto.locations

data class Country(
    val id: Int = 0,
    val name: String? = null,
    val flag: String = "",
    val zone: String? = null,
    val phoneFormatId: String? = null,
    val cityList: List<City>? = null,
)
