package com.norneno.domain.command

import com.google.gson.JsonElement
import com.norneno.data.ws.response.GeoResponse

/** A search or reverse lookup at the geocoder address the geo protocol built. */
class GeoCommand private constructor(private val url: String) : BaseCommand<GeoResponse>() {
    /**
     * The answer is read as a bare JsonElement, so the BaseResponse error check in request never
     * applies.
     */
    override fun execute() = GeoResponse(request(api.geocode(url), JsonElement::class.java))

    companion object {
        fun newSearchInstance(url: String) = GeoCommand(url)
        fun newReverseInstance(url: String) = GeoCommand(url)
    }
}
