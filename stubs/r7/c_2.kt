// Stand-in for Google Play services maps: BitmapDescriptorFactory (obfuscated r7.c_2); a is fromBitmap.
package r7

import android.graphics.Bitmap

object c_2 {
    @JvmStatic
    fun a(bitmap: Bitmap) = r7.a(bitmap)
}
