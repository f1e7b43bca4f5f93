/*
 * Countries and phone formats wrapped in a nested Data object; every level may be null.
 */
package com.norneno.data.ws.response

import com.norneno.data.dto.locations.Country
import com.norneno.data.dto.locations.PhoneFormat

class LocationsResponse(val data: Data? = null) : BaseResponse() {
    class Data(val countries: List<Country>? = null, val phoneFormats: List<PhoneFormat>? = null)
}
