// Stand-in for Google Play services location: LocationResult.
package com.google.android.gms.location

import android.location.Location

/**
 * Holds only the list; the Play services result also offers lastLocation, the last entry of that
 * list.
 */
class LocationResult(val locations: List<Location>)
