// Stand-in for Google Play services maps: BitmapDescriptor, a marker icon.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

/**
 * Real descriptors expose no bitmap; this one keeps it so it can be drawn.
 */
class BitmapDescriptor(val bitmap: Bitmap)
