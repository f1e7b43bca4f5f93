// Stand-in for Google Play services location: LocationServices (obfuscated o7.e);
// a is getFusedLocationProviderClient.
package o7

import android.content.Context

object e {
    @JvmStatic
    fun a(context: Context) = b_2(context.applicationContext)
}
