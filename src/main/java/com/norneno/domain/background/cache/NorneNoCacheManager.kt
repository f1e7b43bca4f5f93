/*
 * Keeps command results in a concurrent in-memory map, each tagged as client data or not, so the
 * two kinds can be cleared separately.
 */
package com.norneno.domain.background.cache

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

interface INorneNoCacheManager {
    fun get(key: String): Any?
    fun put(key: String, value: Any, isUserData: Boolean)
    fun remove(key: String)
    fun clear(userData: Boolean, otherData: Boolean)
}

/** Results of commands for this app run, kept by the command's cache key. */
class NorneNoCacheManager(context: Context) : INorneNoCacheManager {
    private class Entry(val value: Any, val isUserData: Boolean)

    private val entries = ConcurrentHashMap<String, Entry>()

    override fun get(key: String): Any? = entries[key]?.value

    override fun put(key: String, value: Any, isUserData: Boolean) {
        entries[key] = Entry(value, isUserData)
    }

    override fun remove(key: String) {
        entries.remove(key)
    }

    override fun clear(userData: Boolean, otherData: Boolean) {
        // An entry is removed when the flag for its kind is true, so clear(true, false) drops only
        // client entries.
        entries.entries.removeAll { if (it.value.isUserData) userData else otherData }
    }
}
