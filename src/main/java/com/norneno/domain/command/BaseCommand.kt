package com.norneno.domain.command

import app.network.API
import app.network.ApiProvider
import com.norneno.data.ws.response.BaseResponse
import com.norneno.domain.exception.NoInternetException
import retrofit2.Call
import java.io.IOException

/**
 * One request to the shop server. execute runs on a background thread; a command with a
 * cacheKey has its result kept by the cache manager.
 */
abstract class BaseCommand<out T> {
    /**
     * With null the result is never cached or read back, and clearCache and catchCache have no
     * effect.
     */
    open val cacheKey: String? get() = null

    /** Results tied to the signed-in client, dropped on sign-in and sign-out. */
    open val isUserData: Boolean get() = false

    abstract fun execute(): T

    /** The cached result as handed out again (e.g. marked as coming from the cache). */
    open fun fromCache(cached: @UnsafeVariance T): T = cached

    /**
     * Read from ApiProvider on every access, not stored in the command.
     */
    protected val api: API get() = ApiProvider.getApi()

    protected val settingsApi: API get() = ApiProvider.getSettingsApi()

    /** Runs the call; a failed connection is NoInternetException, a server error its own exception. */
    protected fun <R> request(call: Call<R>, clazz: Class<R>): R {
        val response = try {
            call.execute()
        } catch (e: IOException) {
            throw NoInternetException(e)
        }
        // An error in the body throws even on an HTTP success, so no response with error set is
        // returned.
        return ApiProvider.unwrapResponse(response, clazz).also { result ->
            (result as? BaseResponse)?.error?.let { throw it.toException() }
        }
    }
}
