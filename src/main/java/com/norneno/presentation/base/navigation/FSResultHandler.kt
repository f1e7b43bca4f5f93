package com.norneno.presentation.base.navigation

/** Screen results posted during a navigation batch, delivered once the batch has run. */
object FSResultHandler {
    private val pending = mutableListOf<() -> Unit>()

    fun post(result: () -> Unit) {
        pending.add(result)
    }

    fun flush() {
        val results = pending.toList()
        pending.clear()
        results.forEach { it() }
    }
}
