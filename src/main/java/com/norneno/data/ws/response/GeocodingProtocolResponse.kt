/*
 * The geocoding protocol from the server, which is null when absent.
 */
package com.norneno.data.ws.response

import com.norneno.data.dto.geolocation.GeoProtocol

class GeocodingProtocolResponse(val protocols: GeoProtocol? = null) : BaseResponse()
