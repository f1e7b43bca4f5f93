/*
 * A phone number format with its mask, regular and country; toString returns name, so lists that
 * print it show that.
 */
package com.norneno.data.dto.locations

data class PhoneFormat(
    val id: String? = null,
    val name: String = "",
    val mask: String? = null,
    val regular: String? = null,
    val country: PhoneCountry? = null,
) {
    data class PhoneCountry(val code: String = "", val flag: String = "")

    override fun toString() = name
}
