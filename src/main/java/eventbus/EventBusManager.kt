package eventbus

/** The app's event bus: registered screens that listen get the updates posted while they are started. */
object EventBusManager {
    /**
     * A set: registering twice keeps one entry, and updates go out in registration order.
     */
    private val subscribers = LinkedHashSet<Any>()

    /** A screen that reacts to data changed elsewhere (the basket, the menu). */
    fun interface Subscriber {
        fun onUpdate()
    }

    fun register(subscriber: Any) {
        subscribers.add(subscriber)
    }

    fun unregister(subscriber: Any) {
        subscribers.remove(subscriber)
    }

    fun sendUpdate() {
        // Only Subscriber instances are told; other registered objects are skipped. The filtered
        // copy lets onUpdate unregister safely.
        subscribers.filterIsInstance<Subscriber>().forEach { it.onUpdate() }
    }
}
