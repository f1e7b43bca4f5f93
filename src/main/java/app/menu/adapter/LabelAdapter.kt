/*
 * Shows labels in a RecyclerView with a single selected position, choosing a compact or regular
 * row layout from the current theme. Clicks reach the private selectLabel through the companion's
 * onLabelClick. selectLabel moves the selection, redraws the affected rows and then calls the
 * listener if one was given. clearSelection drops the highlight without calling the listener.
 */
package app.menu.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.bottomdialog.ColorUtils
import com.norneno.data.dto.foods.Label
import com.norneno.presentation.feature.menu.view.LabelItemView
import ru.NorneNo.EssentukiShawerma.R

class LabelAdapter(private val listener: ((Label?) -> Unit)? = null) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Public and mutable; changing it directly bypasses the notifications that setItems sends.
     */
    val items = mutableListOf<Label>()
    private var selectedPosition = -1

    private fun selectLabel(label: Label?) {
        // indexOf matches by equality; null or a label not in items gives -1, leaving no row
        // selected.
        setSelectedIndex(if (label == null) -1 else items.indexOf(label))
        listener?.invoke(label)
    }

    private fun setSelectedIndex(index: Int) {
        val prevSelectedPosition = selectedPosition
        selectedPosition = index
        notifyItemChanged(prevSelectedPosition)
        notifyItemChanged(selectedPosition)
    }

    fun clearSelection() {
        setSelectedIndex(-1)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        bindItem(holder as LabelHolder, position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LabelHolder {
        // Decided per created holder, so rows follow whichever theme the parent's context carries
        // when the holder is made.
        val layout = when (ColorUtils.isCompactTheme(parent.context)) {
            true -> R.layout.list_item_label_mini
            else -> R.layout.list_item_label
        }
        val itemView = LayoutInflater.from(parent.context)
            .inflate(layout, parent, false) as LabelItemView
        if (listener != null) itemView.labelListener = LabelListener(this)
        return LabelHolder(itemView)
    }

    fun setItems(list: List<Label>?) {
        // A null list is ignored and the current items stay as they are.
        if (list == null) return

        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    private fun bindItem(holder: LabelHolder, position: Int) {
        holder.bind(items[position], position == selectedPosition)
    }

    inner class LabelHolder(private val labelItemView: LabelItemView) :
        RecyclerView.ViewHolder(labelItemView) {
        fun bind(item: Label, selected: Boolean) {
            labelItemView.bind(item)
            labelItemView.isSelected = selected
        }
    }

    companion object {
        fun onLabelClick(adapter: LabelAdapter, label: Label?) {
            adapter.selectLabel(label)
        }
    }
}
