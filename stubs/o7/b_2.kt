// Stand-in for Google Play services location: FusedLocationProviderClient (obfuscated o7.b_2) over
// android.location.LocationManager. p is getLastLocation (its task's h is addOnSuccessListener),
// s is requestLocationUpdates, r is removeLocationUpdates.
package o7

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult

@SuppressLint("MissingPermission")
class b_2(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    class Task(private val location: Location?) {
        fun h(listener: (Location?) -> Unit) = apply { listener(location) }
    }

    fun p() = Task(manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })

    fun s(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        manager.getProviders(true).forEach {
            manager.requestLocationUpdates(it, request.interval, 0f, listener, looper)
        }
    }

    fun r(callback: LocationCallback) {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
    }
}
