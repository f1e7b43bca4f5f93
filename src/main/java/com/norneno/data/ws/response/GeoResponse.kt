package com.norneno.data.ws.response

import com.google.gson.JsonElement

/** The geocoder's answer as it came; the geo protocol says where its fields are. */
class GeoResponse(val body: JsonElement?)
