/*
 * Commands for the client's account: sign-in, profile, sign-out, personal-data requests, bonus
 * history, and the about and documents pages. Each one sends its request through
 * BaseCommand.request. SignInCommand, ClientCommand and UpdateClientCommand also write to UserPref
 * on the worker thread. ClientCommand and UpdateClientCommand share one cache key and mark their
 * result as user data, so an update replaces the cached profile and clearCache(userData = true)
 * drops it.
 */
package com.norneno.domain.command

import com.google.gson.JsonObject
import com.norneno.data.dto.Gender
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.AboutResponse
import com.norneno.data.ws.response.AuthResponse
import com.norneno.data.ws.response.ClientBonusesResponse
import com.norneno.data.ws.response.ClientResponse
import com.norneno.data.ws.response.DocumentsResponse
import com.norneno.data.ws.response.SuccessResponse
import javax.inject.Inject

/** One sign-in step; when the server signs the client in, its session is kept and sent from then on. */
class SignInCommand(private val isTelegram: Boolean, private val body: JsonObject) : BaseCommand<AuthResponse>() {
    /**
     * The session id is saved only when auth is present and reports success; any other answer
     * leaves the stored session as it was.
     */
    override fun execute() = request(api.signIn(isTelegram, body), AuthResponse::class.java).also { response ->
        response.auth?.takeIf { it.isSuccess }?.let { UserPref.saveSessionId(it.sessionId) }
    }
}

/** The signed-in client's profile, also kept in UserPref for the order form. */
class ClientCommand : BaseCommand<ClientResponse>() {
    override val cacheKey get() = CLIENT_KEY
    override val isUserData get() = true
    override fun execute() = request(api.getClient(), ClientResponse::class.java).also { UserPref.client = it.data }
}

/** Its answer replaces the cached profile. */
class UpdateClientCommand(private val name: String, private val birthday: String?, private val gender: Gender?) :
    BaseCommand<ClientResponse>() {
    override val cacheKey get() = CLIENT_KEY
    override val isUserData get() = true
    override fun execute(): ClientResponse {
        val body = JsonObject().apply {
            addProperty("name", name)
            // A null birthday or gender is added as a JSON null rather than left out.
            addProperty("dateOfBirth", birthday)
            addProperty("gender", gender?.name)
        }
        return request(api.updateClient(body), ClientResponse::class.java).also { UserPref.client = it.data }
    }
}

class SignOutClientCommand : BaseCommand<ClientResponse>() {
    override fun execute() = request(api.signOut(), ClientResponse::class.java)
}

class DownloadUserDataCommand(private val email: String) : BaseCommand<SuccessResponse>() {
    override fun execute() = request(api.downloadUserData(email), SuccessResponse::class.java)
}

class DeleteUserDataCommand : BaseCommand<SuccessResponse>() {
    override fun execute() = request(api.deleteUserData(), SuccessResponse::class.java)
}

/** A page of the bonus history: the newest [limit] entries, or those after [lastId]. */
class BonusesCommand(private val limit: Int, private val lastId: String?) : BaseCommand<ClientBonusesResponse>() {
    override fun execute() = request(api.getBonuses(limit, lastId), ClientBonusesResponse::class.java)
}

class GetAboutCommand @Inject constructor() : BaseCommand<AboutResponse>() {
    /**
     * Cached but not user data, so clearCache(userData = true, otherData = false) keeps it.
     */
    override val cacheKey get() = "about"
    override fun execute() = request(api.getAbout(), AboutResponse::class.java)
}

class GetDocumentsCommand : BaseCommand<DocumentsResponse>() {
    override fun execute() = request(api.getDocuments(), DocumentsResponse::class.java)
}

/**
 * File-private key shared by the two profile commands.
 */
private const val CLIENT_KEY = "client"
