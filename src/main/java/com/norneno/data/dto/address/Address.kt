/*
 * Holds a user's address. It travels between screens as one JSON string through Parcel.
 * newInstance builds a new address from a GeoAddress, keeping only street, house and coordinates.
 */
package com.norneno.data.dto.address

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.norneno.data.dto.geolocation.GeoAddress

/** A delivery address of the user; parcelled as its JSON form. */
data class Address(
    val id: Int? = null,
    var name: String? = null,
    var type: AddressType? = null,
    val street: String? = null,
    val house: String? = null,
    val building: String? = null,
    val entrance: String? = null,
    val floor: String? = null,
    val apartment: String? = null,
    val comment: String? = null,
    var latitude: String? = null,
    var longitude: String? = null,
) : Parcelable {

    /**
     * Only street and house are needed; empty building, entrance or apartment still count as
     * complete.
     */
    fun isComplete(): Boolean = !street.isNullOrEmpty() && !house.isNullOrEmpty()

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Address> {
        /**
         * The result has no id, name or type; name and type stay null until set.
         */
        fun newInstance(geo: GeoAddress) =
            Address(street = geo.street, house = geo.house, latitude = geo.latitude, longitude = geo.longitude)

        override fun createFromParcel(source: Parcel): Address = Gson().fromJson(source.readString(), Address::class.java)
        override fun newArray(size: Int): Array<Address?> = arrayOfNulls(size)
    }
}
