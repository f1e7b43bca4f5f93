package com.norneno.domain.utility

import java.util.Locale

object TranslateUtils {
    /** A country given by its ISO code is named in the device language; other names stay as they are. */
    fun getCountryString(name: String?): String {
        // A null name becomes the empty string.
        if (name == null) return ""
        // Only two-letter names are taken as country codes.
        if (name.length != 2) return name
        // "de" becomes "Germany" on an English device; an empty display name falls back to the
        // name as given.
        return Locale("", name.uppercase(Locale.US)).getDisplayCountry(Locale.getDefault()).ifEmpty { name }
    }
}
