// Stand-in for Google Play services location: LocationRequest, called by its obfuscated setters
// i (priority), e (interval ms), d (fastest interval ms).
package com.google.android.gms.location

class LocationRequest private constructor() {
    var priority = PRIORITY_BALANCED_POWER_ACCURACY
        private set
    var interval = 0L
        private set
    var fastestInterval = 0L
        private set

    fun i(priority: Int): LocationRequest = apply { this.priority = priority }
    fun e(millis: Long): LocationRequest = apply { interval = millis }
    fun d(millis: Long): LocationRequest = apply { fastestInterval = millis }

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        @JvmStatic
        fun create() = LocationRequest()
    }
}
