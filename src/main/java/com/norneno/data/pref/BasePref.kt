/*
 * Base for the app's preference stores: each subclass names a file, and typed helpers read and
 * write it, keeping objects as JSON through one shared Gson.
 */
package com.norneno.data.pref

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.norneno.domain.App
import java.lang.reflect.Type

/** SharedPreferences file of the App context; objects are kept as Gson JSON. */
abstract class BasePref(private val fileName: String) {
    /**
     * Looked up from the App context on every access.
     */
    protected val prefs: SharedPreferences
        get() = App.instance.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    protected fun string(key: String): String? = prefs.getString(key, null)
    /**
     * All writes use apply, which returns before the disk write finishes.
     */
    protected fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()
    protected fun bool(key: String, default: Boolean = false) = prefs.getBoolean(key, default)
    protected fun putBool(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    /**
     * Null when the key is absent, so a stored 0 differs from no value; putInt(null) removes the
     * key.
     */
    protected fun int(key: String): Int? = if (prefs.contains(key)) prefs.getInt(key, 0) else null
    protected fun putInt(key: String, value: Int?) =
        prefs.edit().apply { if (value == null) remove(key) else putInt(key, value) }.apply()

    protected fun <T> obj(key: String, type: Type): T? = string(key)?.let { gson.fromJson<T>(it, type) }
    /**
     * A null value removes the key, since SharedPreferences treats putString with null as remove.
     */
    protected fun putObj(key: String, value: Any?) = putString(key, value?.let { gson.toJson(it) })

    protected fun remove(vararg keys: String) = prefs.edit().apply { keys.forEach { remove(it) } }.apply()
    protected fun clearAll() = prefs.edit().clear().apply()

    companion object {
        val gson: Gson = app.network.ApiProvider.createGson()
    }
}
