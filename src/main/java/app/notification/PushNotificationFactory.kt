/*
 * Builds system notifications for incoming pushes, each opening `MainActivity` when tapped.
 * `buildNotification` is the only public entry. It chains three steps: a base intent carries the
 * push type, the open intent adds the menu item and an optional feedback id, and
 * `createContentIntent` wraps the result in an activity `PendingIntent`. Title and body fall back
 * to the app name and an empty string when null.
 */
package app.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import app.bottomdialog.ColorUtils
import app.bottomdialog.ResourceUtils
import app.bottomdialog.getNotificationIconResId
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.dto.push.PushType
import com.norneno.data.pref.SettingsPref
import com.norneno.presentation.feature.main.activity.MainActivity
import ru.NorneNo.EssentukiShawerma.R

class PushNotificationFactory(private val context: Context) {

    /**
     * `NEW_TASK` together with `CLEAR_TASK` starts `MainActivity` in a fresh task, removing
     * activities already in it.
     */
    private fun Context.createBaseIntent(action: String, pushType: PushType): Intent {
        val intent = Intent(this, MainActivity::class.java)
        intent.setAction(action)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.putExtra("PUSH_TYPE", pushType)
        return intent
    }

    private fun Context.createOpenIntent(
        typeItem: MenuTypeItem,
        pushType: PushType, id: String?
    ): Intent {
        // All pushes share the action "PUSH_ACTION_OPEN". The feedback id extra is present only
        // when non-null, so the receiver must handle its absence.
        val intent = createBaseIntent("PUSH_ACTION_OPEN", pushType)
        intent.putExtra("EXTRA_TYPE_ITEM", typeItem)
        id?.let { intent.putExtra("EXTRA_FEEDBACK_ID", it) }
        return intent
    }

    private fun createContentIntent(
        typeItem: MenuTypeItem, pushType: PushType,
        id: String?
    ): PendingIntent {
        val intent = context.createOpenIntent(typeItem, pushType, id)
        // On Android 12 and later a PendingIntent must declare mutability, so FLAG_IMMUTABLE is
        // added there; every version uses FLAG_UPDATE_CURRENT so the extras of a new push replace
        // those of a pending one.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The request code is 0 and the action is the same on every call. Extras do not count
            // when `PendingIntent`s are matched, so each call reuses one `PendingIntent` and
            // overwrites its extras.
            PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent
                .getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
        }
    }

    /**
     * Resolved on every read, so a change to `SettingsPref.activityField` affects the next
     * notification built.
     */
    private val notificationIcon: Int
        get() = SettingsPref.activityField.getNotificationIconResId()

    fun buildNotification(
        title: String?,
        body: String?,
        feedbackId: String?,
        channelId: String,
        menuTypeItem: MenuTypeItem,
        pushType: PushType
    ): Notification {
        // The launcher foreground bitmap is decoded again on each call and used as the large icon.
        val content = BitmapFactory.decodeResource(
            context.resources, R.mipmap.ic_launcher_foreground
        )
        // On Android 8 and later, `channelId` must name a registered channel or the notification
        // is not shown. `DEFAULT_ALL` asks for the default sound, vibration and lights.
        // Auto-cancel removes the notification once tapped.
        val notificationBuilder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(title ?: ResourceUtils.getString(R.string.app_name))
            .setContentText(body ?: "")
            .setStyle(NotificationCompat.BigTextStyle().bigText(body ?: ""))
            .setContentIntent(createContentIntent(menuTypeItem, pushType, feedbackId))
            .setColor(ColorUtils.getPrimaryColor(context))
            .setSmallIcon(notificationIcon)
            .setLargeIcon(content)
            .setDefaults(Notification.DEFAULT_ALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
        return notificationBuilder.build()
    }
}
