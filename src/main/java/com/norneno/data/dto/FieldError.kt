/*
 * Parcels a FieldError by writing it as one JSON string and reading it back with Gson, so both
 * sides rely on the same JSON form.
 */
package com.norneno.data.dto

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/** The server's complaints about sign-up fields: field name to message. */
data class FieldError(val fields: Map<String, String> = emptyMap()) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<FieldError> {
        override fun createFromParcel(source: Parcel): FieldError = Gson().fromJson(source.readString(), FieldError::class.java)
        override fun newArray(size: Int): Array<FieldError?> = arrayOfNulls(size)
    }
}
