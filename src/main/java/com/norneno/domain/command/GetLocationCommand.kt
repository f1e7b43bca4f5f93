/*
 * Loads the chain's countries and cities from the settings API, caches them, and stores their
 * phone formats in LocationPref.
 */
package com.norneno.domain.command

import com.norneno.data.pref.LocationPref
import com.norneno.data.ws.response.LocationsResponse

/** The countries and cities of the chain. */
class GetLocationCommand : BaseCommand<LocationsResponse>() {
    override val cacheKey get() = "locations"

    override fun execute(): LocationsResponse = request(settingsApi.getLocations(), LocationsResponse::class.java).also {
        LocationPref.phoneFormats = it.data?.phoneFormats
    }
}
