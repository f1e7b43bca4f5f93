/*
 * Runs commands on a worker thread and hands their outcome to a callback on the main thread, with
 * the cache manager as a store keyed by each command's cacheKey. execute clears or reads the cache
 * and calls callback.start on the caller's thread. It then either posts the cached value or queues
 * the request. The worker caches a non-null result and posts success, error or the cached
 * fallback.
 */
package com.norneno.domain.background

import android.os.Handler
import android.os.Looper
import com.norneno.domain.background.cache.INorneNoCacheManager
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.command.BaseCommand
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs commands on a background executor and answers on the main looper. With loadCache a cached
 * result is answered at once without a request.
 */
class NorneNoAsyncManager(
    val cacheManager: INorneNoCacheManager,
    requestManager: ExecutorService? = null,
) {
    private val executor = requestManager ?: DEFAULT_EXECUTOR
    private val mainHandler = Handler(Looper.getMainLooper())

    /** isAlive is asked on the main thread right before answering; false drops the answer. */
    fun <T> execute(command: BaseCommand<T>, callback: BaseLoadCallback<T>, loadCache: Boolean, isAlive: () -> Boolean) {
        val key = command.cacheKey
        // Runs before the lookup, so with clearCache the cached value is null and neither
        // loadCache nor catchCache can use it.
        if (key != null && callback.clearCache) cacheManager.remove(key)
        callback.start()
        @Suppress("UNCHECKED_CAST")
        val cached = key?.let { cacheManager.get(it) as T? }
        if (cached != null && loadCache) {
            mainHandler.post { if (isAlive()) callback.success(command.fromCache(cached)) }
            return
        }
        executor.execute {
            val answer: () -> Unit = try {
                val result = command.execute()
                if (key != null && result != null) cacheManager.put(key, result, command.isUserData)
                ({ callback.success(result) })
            } catch (e: Throwable) {
                if (cached != null && callback.catchCache) ({ callback.success(command.fromCache(cached)) })
                else ({ callback.error(e) })
            }
            // The answer is chosen on the worker but success or error is invoked only inside this
            // posted block, on the main thread.
            mainHandler.post { if (isAlive()) answer() }
        }
    }

    companion object {
        private val DEFAULT_EXECUTOR: ExecutorService = Executors.newFixedThreadPool(4) { runnable ->
            Thread(runnable, "norneno-request").apply { isDaemon = true }
        }
    }
}
