/*
 * Keeps the geocoder protocol as JSON; each read of search or reverse parses it afresh, so nothing
 * is cached.
 */
package com.norneno.data.pref

import com.norneno.data.dto.geolocation.GeoProtocol
import com.norneno.data.dto.geolocation.ReverseProtocol
import com.norneno.data.dto.geolocation.SearchProtocol

/** The geocoder protocol the server hands out. */
object GeoPref : BasePref("geo") {
    private const val PROTOCOL = "protocol"

    /**
     * Passing null removes the stored protocol, after which both getters return null.
     */
    fun setGeoProtocol(protocol: GeoProtocol?) = putObj(PROTOCOL, protocol)

    private val protocol: GeoProtocol? get() = obj(PROTOCOL, GeoProtocol::class.java)

    fun getSearch(): SearchProtocol? = protocol?.search

    val reverse: ReverseProtocol? get() = protocol?.reverse
}
