package navigation

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.norneno.presentation.base.navigation.FSResultHandler

/**
 * Results one screen sends to the live subscriber of a key; they are delivered after the navigation
 * batch that usually follows (the sender closing itself).
 */
object ActivityResultBus {
    /**
     * One listener per key.
     */
    private val listeners = mutableMapOf<String, (Any?) -> Unit>()

    /** A later subscription of the key replaces the earlier one; it ends with the owner. */
    fun subscribe(owner: Fragment, key: String, listener: (Any?) -> Unit) {
        listeners[key] = listener
        // The identity check stops an older owner's destruction from removing a newer subscriber
        // of the same key.
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY && listeners[key] === listener) listeners.remove(key)
        })
    }

    fun sendResult(sender: Fragment, key: String, value: Any?) {
        // With no subscriber the result is dropped, not kept for later.
        val listener = listeners[key] ?: return
        // The listener is chosen now, at sending; only the call waits for the post.
        FSResultHandler.post { listener(value) }
    }

    /**
     * Same as sendResult.
     */
    fun setResult(sender: Fragment, key: String, value: Any?) = sendResult(sender, key, value)
}
