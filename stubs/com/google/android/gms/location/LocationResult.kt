// Stand-in for Google Play services location: LocationResult; b() is getLocations().
package com.google.android.gms.location

import android.location.Location

class LocationResult(private val locations: List<Location>) {
    fun b(): List<Location> = locations
}
