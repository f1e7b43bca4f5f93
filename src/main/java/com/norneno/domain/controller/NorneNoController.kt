/*
 * Ties commands to a screen's lifetime: each execute captures the current generation, and its
 * answers are delivered only while detach has not raised it since. Cache clearing and settings
 * reset go to the shared cache manager and to the location and user prefs.
 */
package com.norneno.domain.controller

import android.content.Context
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.UserPref
import com.norneno.domain.background.NorneNoAsyncManager
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.command.BaseCommand

class NorneNoController(
    private val context: Context,
    private val asyncManager: NorneNoAsyncManager,
) : IController {
    private var generation = 0

    override fun <T> execute(command: BaseCommand<T>, callback: BaseLoadCallback<T>, loadCache: Boolean) {
        val started = generation
        asyncManager.execute(command, callback, loadCache) { generation == started }
    }

    override fun clearCache(userData: Boolean, otherData: Boolean) =
        asyncManager.cacheManager.clear(userData, otherData)

    override fun resetAllSettings(clearUser: Boolean) {
        clearCache(userData = true, otherData = true)
        LocationPref.clear()
        UserPref.clearUserAddress()
        if (clearUser) UserPref.clearSession()
    }

    override fun detach() {
        // Answers of requests started before this call are dropped; requests started afterwards
        // capture the new value and still answer.
        generation++
    }
}
