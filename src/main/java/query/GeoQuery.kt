package query

/** A request body: named values sent as one JSON object. */
class GeoQuery : LinkedHashMap<String, Any?>() {
    /**
     * Both setters store the value the same way; LinkedHashMap keeps insertion order.
     */
    fun addProperty(key: String, value: String?) {
        put(key, value)
    }

    fun putString(key: String, value: String?) {
        put(key, value)
    }
}
