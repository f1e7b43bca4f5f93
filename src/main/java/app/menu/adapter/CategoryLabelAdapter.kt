/*
 * Shows category labels in a RecyclerView and tracks one selected position, which each holder
 * reflects through isSelected. A label view gets a click listener only when the adapter was given
 * a listener. The companion's onLabelClick exposes the private selectCategory, which moves the
 * selection, redraws the affected rows and then calls the listener.
 */
package app.menu.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norneno.data.dto.foods.LightCategoryFood
import com.norneno.presentation.feature.menu.view.CategoryLabelItemView
import ru.NorneNo.EssentukiShawerma.R

class CategoryLabelAdapter(private val listener: ((LightCategoryFood?) -> Unit)?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items = mutableListOf<LightCategoryFood>()
    private var selectedPosition = -1

    private fun selectCategory(label: LightCategoryFood?) {
        // indexOf matches by equality; null or a label not in the list yields -1, so no row stays
        // highlighted.
        setSelectedIndex(if (label == null) -1 else items.indexOf(label))
        listener?.invoke(label)
    }

    private fun setSelectedIndex(index: Int) {
        // Both the old and the new row are redrawn, so the old highlight is cleared and the new
        // one drawn.
        val prevSelectedPosition = selectedPosition
        selectedPosition = index
        notifyItemChanged(prevSelectedPosition)
        notifyItemChanged(selectedPosition)
    }

    fun setItems(list: List<LightCategoryFood>?) {
        // A null list is ignored and leaves the current items in place.
        if (list == null) return

        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        bindItem(holder as CategoryLabelHolder, position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryLabelHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.custom_category_label_item, parent, false) as CategoryLabelItemView
        if (listener != null) itemView.labelListener = CategoryLabelListener(this)
        return CategoryLabelHolder(itemView)
    }

    private fun bindItem(holder: CategoryLabelHolder, position: Int) {
        holder.bind(items[position], position == selectedPosition,position)
    }

    inner class CategoryLabelHolder(private val labelItemView: CategoryLabelItemView) :
        RecyclerView.ViewHolder(labelItemView) {
        fun bind(item: LightCategoryFood, selected: Boolean,position: Int) {
            // The second argument is true only for the row at position 0.
            labelItemView.bind(item,position==0)
            labelItemView.isSelected = selected
        }
    }

    companion object {
        fun onLabelClick(adapter: CategoryLabelAdapter, label: LightCategoryFood?) {
            adapter.selectCategory(label)
        }
    }
}
