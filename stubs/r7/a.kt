// Stand-in for Google Play services maps: BitmapDescriptor (obfuscated r7.a), a marker icon.
package r7

import android.graphics.Bitmap

class a(val bitmap: Bitmap)
