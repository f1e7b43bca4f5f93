package app.options

import com.google.gson.JsonElement
import com.norneno.data.ws.response.GeoResponse

/** Reads geocoder answers: the hits, one hit, and values by dotted paths such as "address.street". */
object ResponseBodyExtractor {

    /** The body when it is an array, else the first array among the body's members. */
    fun extractPoints(response: GeoResponse): List<JsonElement>? {
        val body = response.body ?: return null
        if (body.isJsonArray) return body.asJsonArray.toList()
        if (!body.isJsonObject) return null
        // Members are visited in the object's order, and later arrays are ignored.
        return body.asJsonObject.entrySet().firstOrNull { it.value.isJsonArray }?.value?.asJsonArray?.toList()
    }

    /** The first hit of a reverse lookup, or the body itself when it is a single object. */
    fun extractBody(response: GeoResponse): JsonElement? =
        extractPoints(response)?.let { return it.firstOrNull() } ?: response.body?.takeIf { it.isJsonObject }

    fun extractValue(key: String?, point: JsonElement): String? {
        // A null key gives null. Each dotted part steps into one member, and a missing member or a
        // non-object step gives null.
        var element: JsonElement? = point
        key?.split('.')?.forEach { part ->
            element = element?.takeIf { it.isJsonObject }?.asJsonObject?.get(part)
        } ?: return null
        // An object, an array or JSON null at the end of the path gives null.
        return element?.takeIf { it.isJsonPrimitive }?.asString
    }
}
