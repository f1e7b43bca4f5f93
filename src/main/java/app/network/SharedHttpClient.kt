package app.network

import okhttp3.OkHttpClient

/** The one OkHttp client whose connection pool every API client shares. */
object SharedHttpClient {
    /**
     * One instance means one connection pool and one dispatcher.
     */
    private val client = OkHttpClient()

    fun httpClient(): OkHttpClient = client
}
