/*
 * Stores the session id, the client profile and the delivery address in the "user" preferences.
 * The user counts as registered only while a non-empty session id is stored.
 */
package com.norneno.data.pref

import com.norneno.data.dto.Client
import com.norneno.data.dto.address.Address

/** The signed-in client: session id, profile and the chosen delivery address. */
object UserPref : BasePref("user") {
    private const val SESSION = "session_id"
    private const val CLIENT = "client"
    private const val ADDRESS = "address"

    val sessionId: String? get() = string(SESSION)

    fun saveSessionId(sessionId: String?) = putString(SESSION, sessionId)

    fun isUserRegistered(): Boolean = !sessionId.isNullOrEmpty()

    /**
     * Keeps the address; only clearUserAddress removes it.
     */
    fun clearSession() = remove(SESSION, CLIENT)

    var client: Client?
        get() = obj(CLIENT, Client::class.java)
        set(value) = putObj(CLIENT, value)

    /**
     * Never null: when no address is stored, a new Address() is returned.
     */
    var userAddress: Address
        get() = obj(ADDRESS, Address::class.java) ?: Address()
        set(value) = putObj(ADDRESS, value)

    fun clearUserAddress() = remove(ADDRESS)
}
