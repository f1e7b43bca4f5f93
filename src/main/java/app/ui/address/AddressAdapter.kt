/*
 * Displays a list of Address entries as item_address rows, each with a type icon, a name and an
 * upper-cased street/house line. onCreateViewHolder creates only AddressViewHolder, and onBindItem
 * routes each position through bindAddress into AddressViewHolder.bind. Row taps go to three
 * optional callbacks on the adapter. Each callback receives the holder's adapterPosition at the
 * moment of the tap.
 */
package app.ui.address

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.bottomdialog.ViewUtils
import app.ui.base.BaseItemAdapter

import com.norneno.data.dto.address.Address
import com.norneno.data.dto.address.AddressType

import java.util.Locale

import ru.NorneNo.EssentukiShawerma.R

/**
 * Адаптер адресов: иконка, название, улица/дом + кнопки редактирования
 * и удаления. Нажатия на контейнер, кнопку редактирования и кнопку
 * удаления отдают позицию элемента в списке.
 */
class AddressAdapter(items: List<Address>) : BaseItemAdapter(items) {

    /**
     * Each callback is read when the tap happens, not when the holder is created, so callbacks
     * assigned after rows exist still take effect; a null callback makes that tap do nothing.
     */
    var onItemClick: ((Int) -> Unit)? = null
    var onEditClick: ((Int) -> Unit)? = null
    var onDeleteClick: ((Int) -> Unit)? = null

    override fun onBindItem(holder: RecyclerView.ViewHolder?, position: Int) {
        // The cast holds because onCreateViewHolder below only ever creates AddressViewHolder.
        bindAddress(holder as AddressViewHolder?, position)
    }

    protected fun bindAddress(holder: AddressViewHolder?, position: Int) {
        if (holder == null) return
        // The cast assumes every item given to the adapter is an Address; any other item type
        // throws ClassCastException here.
        val model = getItem(position) as Address
        holder.bind(model)
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_address, parent, false)
        return AddressViewHolder(itemView)
    }

    inner class AddressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val containerView: View by ViewUtils.bindView(itemView, R.id.item_address_container)
        private val iconView: ImageView by ViewUtils.bindView(itemView, R.id.item_address_icon)
        private val nameView: TextView by ViewUtils.bindView(itemView, R.id.item_address_name)
        private val detailsView: TextView by ViewUtils.bindView(itemView, R.id.item_address_details)
        private val editView: View by ViewUtils.bindView(itemView, R.id.item_address_edit)
        private val deleteView: View by ViewUtils.bindView(itemView, R.id.item_address_delete)

        init {
            // The listeners are attached once per holder in init rather than in bind, so a
            // recycled holder does not stack listeners.
            containerView.setOnClickListener {
                onItemClick?.invoke(adapterPosition)
            }
            editView.setOnClickListener {
                onEditClick?.invoke(adapterPosition)
            }
            deleteView.setOnClickListener {
                onDeleteClick?.invoke(adapterPosition)
            }
        }

        fun bind(address: Address) {
            val type = address.type
            // An address with a null type shows the HOME icon.
            iconView.setImageResource(
                type?.iconRes ?: AddressType.HOME.iconRes
            )
            nameView.text = address.name
            val sb = StringBuilder()
            // Дом выводится только вместе с улицей.
            address.street?.let {
                sb.append(it)
                address.house?.let { house -> sb.append(", ").append(house) }
            }
            // Locale.US keeps the upper-casing independent of the device locale; street "Mira"
            // with house "12" gives "MIRA, 12", while a null street gives an empty line even if a
            // house is set.
            detailsView.text = sb.toString().uppercase(Locale.US)
        }
    }
}
