/*
 * Notification list built on BaseListAdapter, which calls createItemViewHolder and bindItem for
 * its item rows. Each row's layout root is a NotificationItemView that draws the Notification it
 * is handed.
 */
package feature.notification

import app.ui.loadmore.BaseListAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norneno.data.dto.Notification
import com.norneno.presentation.feature.notification.view.NotificationItemView
import ru.NorneNo.EssentukiShawerma.R

class NotificationAdapter : BaseListAdapter() {

    override fun bindItem(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as NotificationViewHolder).bind(getItem(position) as Notification)
    }

    override fun createItemViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): NotificationViewHolder {
        return NotificationViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_notification, parent, false)
        )
    }

    class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The root of list_item_notification must be a NotificationItemView, or this cast throws
         * when the holder is created.
         */
        private val notificationView = itemView as NotificationItemView

        fun bind(item: Notification) {
            notificationView.setNotification(item)
        }
    }

}
