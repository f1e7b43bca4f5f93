/*
 * Serves UI strings from a translation map loaded through the controller, falling back to the
 * bundled Android string resources. Loading starts when the object is first used, and again
 * whenever a lookup finds the map empty. An isLoading flag stops a second request from starting
 * while one is still running. Map keys are resource entry names, so server keys must match the
 * app's resource names.
 */
package com.norneno.domain.managers

import androidx.annotation.StringRes
import com.crashlytics.CrashlyticsManager
import com.norneno.data.ws.response.TranslateResponse
import com.norneno.domain.App
import com.norneno.domain.background.NorneNoAsyncManager
import com.norneno.domain.background.cache.NorneNoCacheManager
import com.norneno.domain.background.cache.INorneNoCacheManager
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.command.GetTranslateCommand
import com.norneno.domain.controller.NorneNoController
import com.norneno.domain.controller.IController
import ru.NorneNo.EssentukiShawerma.R

object TranslateStringManager {

    private val context = App.instance

    /**
     * Replaced as a whole on each successful response. While it is empty, every lookup tries to
     * load again.
     */
    private val translates = mutableMapOf<String, String>()
    /**
     * Quantity-category suffixes that are stripped from a plural key before the suffix for the
     * current quantity is added.
     */
    private val plurals = listOf("few", "many", "one", "other", "two", "zero")

    private val cacheManager: INorneNoCacheManager = NorneNoCacheManager(context)
    private val controller: IController = NorneNoController(
            context = context,
            asyncManager = NorneNoAsyncManager(
                    cacheManager = cacheManager,
                    requestManager = null
            ))

    private var isLoading = false

    init {
        loadTranslates()
    }

    private fun initResponse(response: TranslateResponse) {
        (response.data ?: return).apply {
            translates.clear()
            translates.putAll(this)
        }
    }

    private fun findTranslateName(stringName: String) = translates[stringName]

    private fun getFormattedString(value: String, vararg formatArgs: Any): String {
        return when {
            formatArgs.isEmpty() -> value
            else -> String.format(value, *formatArgs)
        }
    }

    /**
     * Keeps only the entry name, so "pkg:string/title" becomes "title".
     */
    private fun getResourceName(resId: Int) = context.resources.getResourceName(resId).split("/")[1]

    private fun loadTranslates() {
        if (isLoading) return

        isLoading = true

        val command = GetTranslateCommand()
        val callback = BaseLoadCallback<TranslateResponse>()
        callback.catchCache = true
        // Both success and error clear the flag, so a later lookup on an empty map can retry.
        callback.onSuccess = {
            initResponse(it)
            isLoading = false
        }
        callback.onError = {
            isLoading = false
        }

        controller.execute(command, callback)
    }

    fun getTranslateString(@StringRes resId: Int): String {
        if (translates.isEmpty()) loadTranslates()

        return findTranslateName(getResourceName(resId)) ?: context.getString(resId)
    }

    fun getTranslatedQuantityString(@StringRes resId: Int, quantity: Int, vararg formatArgs: Any): String {
        if (translates.isEmpty()) loadTranslates()

        // strip any plural suffix before appending the one for this quantity
        var name = getResourceName(resId)
        for (plural in plurals) {
            // For example, "cart_items_one" becomes "cart_items". replace removes every occurrence
            // of the suffix, not only the trailing one.
            if (name.endsWith("_$plural")) {
                name = name.replace("_$plural", "")
            }
        }

        // The suffix is the text that R.plurals.plurals gives for this quantity under the locale's
        // rules. If it returns "one" for 1, the key becomes "cart_items_one".
        name = "${name}_${context.resources.getQuantityString(R.plurals.plurals, quantity)}"

        val translate = findTranslateName(name)

        if (translate != null) return getFormattedString(translate, *formatArgs)

        val idRes = context.resources.getIdentifier(name, "string", context.packageName)
        // An unknown key gives an empty string instead of throwing.
        return if (idRes == 0) "" else getFormattedString(context.getString(idRes), *formatArgs)
    }

    fun getTranslateString(resName: String, enableCrashlytics: Boolean): String {
        if (translates.isEmpty()) loadTranslates()

        val translate = findTranslateName(resName)
        if (translate != null) return translate

        val idRes = context.resources.getIdentifier(resName, "string", context.packageName)
        // A missing resource gives "", and a getString failure is logged only when
        // enableCrashlytics is set.
        return if (idRes == 0) "" else try {
            context.getString(idRes)
        } catch (e: Exception) {
            if (enableCrashlytics) CrashlyticsManager.logThrowable(e)
            ""
        }
    }
}
