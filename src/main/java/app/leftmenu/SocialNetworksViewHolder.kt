/*
 * Fills the social-networks row of the left menu from the server settings each time it is bound.
 * It splits the networks across two lines and adds one tappable text view per network.
 */
package app.leftmenu

import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.bottomdialog.openUrl
import app.ui.binding.ListItemSocialsBinding
import com.norneno.data.pref.SettingsPref

/** The chain's social networks from the settings, in two rows; a tap opens the network's link. */
class SocialNetworksViewHolder(private val binding: ListItemSocialsBinding) : RecyclerView.ViewHolder(binding.root) {

    fun bindSocialNetworks() {
        val networks = SettingsPref.serverSettings?.socialNetworks.orEmpty()
        // The first line gets the larger half: 5 networks split 3 and 2, and 1 network splits 1
        // and 0.
        val firstLineCount = (networks.size + 1) / 2
        // Clearing both lines first stops a rebound or recycled holder from showing duplicate
        // views.
        listOf(binding.firstLineNetworks, binding.secondLineNetworks).forEach { it.removeAllViews() }
        networks.forEachIndexed { index, network ->
            val line = if (index < firstLineCount) binding.firstLineNetworks else binding.secondLineNetworks
            line.addView(TextView(line.context).apply {
                text = network.name
                // These values are raw pixels, not dp.
                setPadding(24, 16, 24, 16)
                setOnClickListener { openUrl(context, network.link, false) }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }
}
