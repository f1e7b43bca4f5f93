/*
 * Holds a client's profile, with the phone kept as a format id and a number that defaults to
 * empty.
 */
package com.norneno.data.dto

data class Client(
    val name: String? = null,
    val phone: PhoneInfo? = null,
    val dateOfBirth: String? = null,
    val gender: Gender? = null,
    val email: String? = null,
    val cardCode: String? = null,
)

data class PhoneInfo(val formatId: String? = null, val number: String = "")
