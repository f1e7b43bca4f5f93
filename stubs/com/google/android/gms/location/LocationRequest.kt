// Stand-in for Google Play services location: LocationRequest (intervals in ms).
package com.google.android.gms.location

class LocationRequest private constructor() {
    var priority = PRIORITY_BALANCED_POWER_ACCURACY
    /**
     * Starts at 0 here; the Play services request starts at one hour, with a fastest interval of
     * ten minutes.
     */
    var interval = 0L
    var fastestInterval = 0L

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        @JvmStatic
        fun create() = LocationRequest()
    }
}
