package app.core

/** Pages of lists loaded in this app run, by request; pull-to-refresh drops them. */
object ListCache {
    private val pages = HashMap<String, Any>()

    /**
     * A missing entry is loaded while holding the lock, so other calls wait for it.
     */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T : Any> get(key: String, load: () -> T): T = pages[key] as? T ?: load().also { pages[key] = it }

    @Synchronized
    fun clear() = pages.clear()
}
