/*
 * Adapter for the additional menu that picks a row layout from each item's type: a logo header, a
 * social-links row, or a plain menu entry. setItems replaces the whole list and redraws every row.
 * The plain entries report clicks through onItemClick with the item's type. The header row reads
 * its logo from the theme settings and not from the item. The social row is drawn by its own
 * holder, which is not given the item.
 */
package feature.additional

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.bottomdialog.hide
import app.bottomdialog.setTextAppearanceCompat
import app.bottomdialog.setVisible
import app.bottomdialog.show
import app.leftmenu.SocialNetworksViewHolder
import app.ui.binding.ListItemAdditionalHeaderBinding
import app.ui.binding.ListItemSocialsBinding
import com.norneno.data.dto.leftmenu.MenuItem
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.pref.SettingsPref
import com.norneno.presentation.base.view.base.BaseImageView
import ru.NorneNo.EssentukiShawerma.R

class MenuAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The adapter keeps its own copy, so later changes to the caller's list do not show until
     * setItems is called again.
     */
    private val items = ArrayList<MenuItem>()

    var onItemClick: ((MenuTypeItem) -> Unit)? = null

    fun setItems(items: List<MenuItem>) {
        this.items.clear()
        this.items.addAll(items)
        // With no finer change notice, every visible row is rebound, even if most items are the
        // same.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    // 0: logo header, 2: social links, 1: regular menu entry
    override fun getItemViewType(position: Int): Int {
        return when (items[position].type) {
            MenuTypeItem.HEADER -> 0
            MenuTypeItem.SOCIALS -> 2
            else -> 1
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Any view type other than 0 or 2 falls back to the plain menu entry layout.
        return when (viewType) {
            0 -> LogoViewHolder(
                ListItemAdditionalHeaderBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
            2 -> SocialNetworksViewHolder(
                ListItemSocialsBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
            else -> {
                MenuItemViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_additional_menu, parent, false)
                )
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header and social holders ignore the position; only plain entries read the item at
        // that position.
        when (holder) {
            is LogoViewHolder -> holder.bind()
            is MenuItemViewHolder -> holder.bind(items[position])
            is SocialNetworksViewHolder -> holder.bindSocialNetworks()
        }
    }

    inner class MenuItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * The listener is set once per holder and reads the bound item at click time, so a
         * recycled holder reports the item it shows now.
         */
        init {
            itemView.setOnClickListener { handleClick(this, this@MenuAdapter, it) }
        }

        private val titleView = itemView.findViewById<TextView>(R.id.additionalMenuTitle)
        private val iconView = itemView.findViewById<BaseImageView>(R.id.additionalMenuIcon)
        private val arrowView = itemView.findViewById<View>(R.id.additionalMenuArrow)

        private var item: MenuItem? = null

        private fun handleClick(
            holder: MenuItemViewHolder,
            adapter: MenuAdapter,
            view: View
        ) {
            // A click that comes before the first bind has no item and is ignored.
            val menuItem = holder.item ?: return
            adapter.onItemClick?.invoke(menuItem.type)
        }

        fun bind(item: MenuItem) {
            this.item = item
            titleView.text = item.title
            iconView.setImageResource(item.iconResId)
            // The arrow is hidden only for PHONE entries; all other types show it.
            arrowView.setVisible(item.type != MenuTypeItem.PHONE)
            // The style is set on every bind, so a recycled row never keeps the previous item's
            // bold look.
            if (item.bold) {
                titleView.setTextAppearanceCompat(R.style.LeftMenuTextBold)
            } else if (!item.bold) {
                titleView.setTextAppearanceCompat(R.style.LeftMenuText)
            }
        }
    }

    inner class LogoViewHolder(private val binding: ListItemAdditionalHeaderBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind() {
            val logo = SettingsPref.themeSettings?.logoImage
            // Both a null settings object and a missing or empty logo hide the whole header
            // container.
            if (logo.isNullOrEmpty()) {
                binding.container.hide()
            } else {
                binding.container.show()
                binding.additionalLogo.setSize(200, 75)
                // Caching is turned off, so the logo is loaded again on each bind.
                binding.additionalLogo.setImage(
                    logo,
                    cached = false,
                    scaleType = ImageView.ScaleType.CENTER_CROP
                )
            }
        }
    }
}
