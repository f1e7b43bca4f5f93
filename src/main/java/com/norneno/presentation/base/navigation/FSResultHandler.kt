package com.norneno.presentation.base.navigation

import android.os.Handler
import android.os.Looper

/** Screen results posted during a navigation batch, delivered once the batch has run. */
object FSResultHandler {
    /**
     * Results wait here until flush.
     */
    private val pending = mutableListOf<() -> Unit>()

    fun post(result: () -> Unit) {
        pending.add(result)
    }

    /** Delivered on the next main-loop pass, once a screen brought back by a pop has its view again. */
    fun flush() {
        // Copied and cleared first, so results posted while these run wait for the next flush.
        val results = pending.toList()
        pending.clear()
        // Posting defers the delivery to a later main-loop pass, after the current batch.
        Handler(Looper.getMainLooper()).post { results.forEach { it() } }
    }
}
