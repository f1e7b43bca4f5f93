// Stand-in for Google Play services maps: LatLngBounds and its Builder (min/max box of the points).
package com.google.android.gms.maps.model

data class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {

    class Builder {
        private var south = Double.MAX_VALUE
        private var west = Double.MAX_VALUE
        private var north = -Double.MAX_VALUE
        private var east = -Double.MAX_VALUE

        /**
         * This uses plain min/max; the Maps SDK's Builder can wrap longitudes across the 180th
         * meridian.
         */
        fun include(point: LatLng): Builder {
            south = minOf(south, point.latitude)
            north = maxOf(north, point.latitude)
            west = minOf(west, point.longitude)
            east = maxOf(east, point.longitude)
            return this
        }

        fun build(): LatLngBounds {
            check(south <= north) { "no included points" }
            return LatLngBounds(LatLng(south, west), LatLng(north, east))
        }
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
