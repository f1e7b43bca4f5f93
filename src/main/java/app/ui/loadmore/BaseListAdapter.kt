/*
 * Paged RecyclerView adapter that shows a loader row after the data while more pages may exist and
 * loading is enabled. A LoadMoreScrollListener, added on attach, fires the load callback, which
 * passes the last item to the listener. The page size it reports decides hasMore when setItems or
 * appendItems receives a batch. Subclasses supply data rows through createItemViewHolder, bindItem
 * and getDataViewType.
 */
package app.ui.loadmore

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import ru.NorneNo.EssentukiShawerma.R

abstract class BaseListAdapter : RecyclerView.Adapter<ViewHolder>() {

    private var loadMoreCheck: (() -> Unit)? = null
    private var hasMore = true
    /**
     * Turning this off hides the loader and silences load requests. While it is off, setHasMore is
     * ignored, so hasMore keeps its old value.
     */
    var enabled = true
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    private var loadingPosition = -1

    private val scrollListener = LoadMoreScrollListener()

    val items: MutableList<Any?> = mutableListOf()

    abstract fun createItemViewHolder(parent: ViewGroup, viewType: Int): ViewHolder

    abstract fun bindItem(holder: ViewHolder, position: Int)

    open fun getDataViewType(position: Int): Int = 0

    fun setLoadMoreListener(listener: (Any?) -> Unit) {
        loadMoreCheck = {
            if (hasMore && enabled) {
                val last = items.lastOrNull()
                listener(last)
            }
        }
        scrollListener.setOnLoadMoreListener(loadMoreCheck!!)
    }

    fun setHasMore(hasMore: Boolean) {
        if (!enabled) return
        if (this.hasMore != hasMore) {
            this.hasMore = hasMore
            notifyDataSetChanged()
        }
    }

    /**
     * A null list clears the data but leaves hasMore and the scroll listener as they were.
     */
    fun setItems(newItems: List<*>?) {
        if (newItems == null) {
            items.clear()
            notifyDataSetChanged()
        } else {
            resetScrollListener()
            // A full page means more items may follow
            setHasMore(newItems.size == getTotalCount())
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }
    }

    fun appendItems(newItems: List<*>?) {
        if (newItems == null) return
        // With a page size of 20, a batch of 20 keeps the loader and a batch of 7 removes it. This
        // runs before the duplicate check, so a batch already present, even an empty one, still
        // updates hasMore.
        setHasMore(newItems.size == getTotalCount())
        if (items.containsAll(newItems)) return
        // The new rows start after the data, where the loader row sat.
        val insertFrom = items.size
        items.addAll(newItems)
        notifyItemRangeInserted(insertFrom, newItems.size)
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    fun resetScrollListener() {
        scrollListener.reset()
    }

    fun getItem(position: Int) = items[position]

    fun getTotalCount() = scrollListener.getPageSize()

    open fun getDataCount() = items.size

    override fun getItemCount(): Int {
        var count = getDataCount()
        if (hasMore && enabled) {
            // Set here as a side effect: 10 items give loadingPosition 10 and a count of 11.
            loadingPosition = count
            count++
        }
        return count
    }

    override fun getItemViewType(position: Int): Int {
        // Subclass view types must differ from LOADER, or their rows would get the loading holder.
        return if (position == loadingPosition && hasMore && enabled) LOADER else getDataViewType(position)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        recyclerView.addOnScrollListener(scrollListener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        recyclerView.removeOnScrollListener(scrollListener)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == LOADER) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_loading, parent, false)
            LoadingViewHolder(view)
        } else {
            createItemViewHolder(parent, viewType)
        }
    }

    final override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder.itemViewType != LOADER) {
            bindItem(holder, position)
        }
    }

    class LoadingViewHolder(itemView: View) : ViewHolder(itemView)

    companion object {

        // View type of the trailing loading row
        private const val LOADER = 100
    }
}
