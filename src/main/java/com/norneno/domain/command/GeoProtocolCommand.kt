package com.norneno.domain.command

import com.norneno.data.ws.response.GeocodingProtocolResponse

/** How to reach the geocoder: search and reverse lookups. */
class GeoProtocolCommand : BaseCommand<GeocodingProtocolResponse>() {
    /**
     * Not cached; every call asks the server again.
     */
    override fun execute(): GeocodingProtocolResponse = request(api.getGeoProtocol(), GeocodingProtocolResponse::class.java)
}
