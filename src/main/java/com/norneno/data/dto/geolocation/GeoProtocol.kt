package com.norneno.data.dto.geolocation

import java.net.URLEncoder

/**
 * Geocoder settings the server hands out: URL templates for search and reverse lookups and the
 * JSON paths of the answer's address fields.
 */
data class GeoProtocol(val search: SearchProtocol? = null, val reverse: ReverseProtocol? = null)

data class ProtocolResponse(
    val fields: Map<String, String>? = null,
    val checkCoordinates: Map<String, String>? = null,
)

data class SearchProtocol(val url: String = "", val response: ProtocolResponse? = null) {
    /**
     * The text is URL-encoded as UTF-8 before it replaces every "{query}", so "a b" becomes "a+b".
     * An empty template gives null.
     */
    fun buildSearchQuery(text: String): String? =
        if (url.isEmpty()) null else url.replace("{query}", URLEncoder.encode(text, "UTF-8"))
}

data class ReverseProtocol(val url: String = "", val response: ProtocolResponse? = null) {
    /**
     * Coordinates go in through Double.toString and are not encoded, e.g. 55.75. An empty template
     * or a null point gives null.
     */
    fun buildReverseQuery(point: GeoCoordinates?): String? =
        if (url.isEmpty() || point == null) null
        else url.replace("{lat}", point.latitude.toString()).replace("{lon}", point.longitude.toString())
}
