/*
 * Carries a 3-D Secure step between Android components as a Parcelable, writing its fields in a
 * fixed order that createFromParcel reads back.
 */
package com.norneno.data.dto.payment

import android.os.Parcel
import android.os.Parcelable

/** A 3-D Secure check: the bank page [url] gets [params] posted, then returns to [urlBack]. */
class D3S(
    val url: String = "",
    val params: Map<String, String> = emptyMap(),
    val urlBack: UrlBack = UrlBack(),
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeInt(params.size)
        // Writes the map as its size, then each key followed by its value; createFromParcel reads
        // the count first and then that many pairs.
        params.forEach { (k, v) -> dest.writeString(k); dest.writeString(v) }
        dest.writeString(urlBack.success)
        dest.writeString(urlBack.fail)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<D3S> {
        override fun createFromParcel(source: Parcel): D3S {
            // Reads in the write order; a null string comes back as empty.
            val url = source.readString().orEmpty()
            val params = (0 until source.readInt()).associate { source.readString().orEmpty() to source.readString().orEmpty() }
            return D3S(url, params, UrlBack(source.readString().orEmpty(), source.readString().orEmpty()))
        }

        override fun newArray(size: Int) = arrayOfNulls<D3S>(size)
    }
}
