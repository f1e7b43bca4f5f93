package com.norneno.domain.managers

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.norneno.data.dto.auth.AuthDto

/**
 * Gson leaves fields that are still null out of the body, because it does not serialize nulls by
 * default.
 */
object AuthManager {
    /** The sign-in request body: everything the user has entered so far and the server's request ids. */
    fun mapJson(auth: AuthDto): JsonObject = Gson().toJsonTree(auth).asJsonObject
}
