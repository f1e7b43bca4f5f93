package app.sync

import android.content.Context
import androidx.core.app.NotificationManagerCompat

object OrderSync {

    /** The history was just reloaded, so the order status pushes still on screen are out of date. */
    fun refresh(context: Context) {
        // Cancels every notification this app has shown, not only order statuses.
        NotificationManagerCompat.from(context).cancelAll()
    }
}
