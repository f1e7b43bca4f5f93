// Stand-in for Google Play services location: LocationCallback.
package com.google.android.gms.location

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult?) {}
}
