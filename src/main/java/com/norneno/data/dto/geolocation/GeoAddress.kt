/*
 * Holds one geocoder hit and fills it from a JSON answer: build walks a map of field name to JSON
 * path, reads each path through ResponseBodyExtractor and stores the result in the matching
 * property.
 */
package com.norneno.data.dto.geolocation

import app.options.ResponseBodyExtractor
import com.google.gson.JsonElement

/** One geocoder hit, its fields read from the answer by the paths the geo protocol names. */
class GeoAddress {
    var street = ""
    var house = ""
    var description = ""
    var latitude = ""
    var longitude = ""
    var checkCoordinates = false
    private var name: String? = null

    /**
     * Prefers the explicit display value; else joins the non-empty street and house, e.g. "Main"
     * and "5" give "Main, 5"; both empty gives null.
     */
    val display: String?
        get() = name ?: listOf(street, house).filter { it.isNotEmpty() }.joinToString(", ").ifEmpty { null }

    val isAddressComplete: Boolean get() = street.isNotEmpty() && house.isNotEmpty()

    fun build(fields: Map<String, String>?, source: JsonElement) {
        fields?.forEach { (field, path) ->
            val value = ResponseBodyExtractor.extractValue(path, source) ?: return@forEach
            when (field) {
                "street" -> street = value
                "house" -> house = value
                "description" -> description = value
                "display" -> name = value
                "latitude" -> latitude = value
                "longitude" -> longitude = value
            }
        }
    }

    companion object {
        fun newInstance() = GeoAddress()
    }
}
