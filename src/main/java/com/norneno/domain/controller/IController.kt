package com.norneno.domain.controller

import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.command.BaseCommand

interface IController {
    /**
     * By default a cached result is answered without a request; pass false to go to the server.
     * clearCache drops the non-client results too unless otherData is false.
     */
    fun <T> execute(command: BaseCommand<T>, callback: BaseLoadCallback<T>, loadCache: Boolean = true)

    /** Drops the cached results of the client (userData) and/or the rest. */
    fun clearCache(userData: Boolean, otherData: Boolean = true)

    /** Forgets the chosen location and every cached result; clearUser also signs the client out. */
    fun resetAllSettings(clearUser: Boolean = false)

    /** Answers of requests still running are dropped. */
    fun detach()
}
