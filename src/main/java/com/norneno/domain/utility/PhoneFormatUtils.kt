package com.norneno.domain.utility

import com.norneno.data.dto.locations.PhoneFormat
import com.norneno.data.pref.LocationPref

/**
 * Without forceMask an id that has no format yields no format and so no pattern.
 */
object PhoneFormatUtils {

    /** The phone format with this id; when [forceMask] is set and there is none, the country's format. */
    fun getPhoneFormatById(forceMask: Boolean, formatId: String?): PhoneFormat? =
        LocationPref.getPhoneFormatById(formatId) ?: if (forceMask) LocationPref.phoneFormatFromCountry else null

    /** The pattern a phone number of that format must match, or null when there is none. */
    fun getPhoneRegularById(forceMask: Boolean, formatId: String?): String? = getPhoneFormatById(forceMask, formatId)?.regular
}
