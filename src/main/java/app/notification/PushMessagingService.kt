package app.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.dto.push.PushType
import com.norneno.domain.utility.DomainUtils

/** Shows each push the shop sends through PushNotificationFactory; keeps the device token for the Token-Device header. */
class PushMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Kept for the Token-Device header; a refreshed token replaces the old one.
        DomainUtils.tokenDevice = token
    }

    /** Data keys: title, body, channel, section and type (enum names; an unknown section opens the menu), id (a review's). */
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // The channel id is also the channel's user-visible name.
        val channel = data["channel"] ?: "default"
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O. Creating an existing id again leaves its importance
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT))
        // Names must match an enum constant exactly, case included; anything else falls back.
        val section = MenuTypeItem.values().firstOrNull { it.name == data["section"] } ?: MenuTypeItem.MENU
        val type = PushType.values().firstOrNull { it.name == data["type"] } ?: PushType.NEWS
        // One id: every push's tap shares the factory's one PendingIntent, so the latest push replaces the one shown.
        manager.notify(PUSH_ID, PushNotificationFactory(this).buildNotification(
            data["title"], data["body"], data["id"], channel, section, type
        ))
    }

    companion object {
        const val PUSH_ID = 1
    }
}
