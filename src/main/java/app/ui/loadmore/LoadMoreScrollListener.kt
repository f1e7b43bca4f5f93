package app.ui.loadmore

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/** Asks for the next page once the list is scrolled near its end; asks again only after [reset]. */
class LoadMoreScrollListener : RecyclerView.OnScrollListener() {

    private var listener: (() -> Unit)? = null
    private var requested = false

    fun setOnLoadMoreListener(listener: () -> Unit) {
        this.listener = listener
    }

    fun reset() {
        requested = false
    }

    /** Items the server sends in one page. */
    fun getPageSize() = PAGE_SIZE

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Other layout managers never trigger a load.
        val last = when (val manager = recyclerView.layoutManager) {
            is LinearLayoutManager -> manager.findLastVisibleItemPosition()
            is StaggeredGridLayoutManager -> manager.findLastVisibleItemPositions(null).maxOrNull() ?: -1
            else -> return
        }
        val count = recyclerView.adapter?.itemCount ?: 0
        // With 20 items, reaching index 17 asks for more. An empty list never asks.
        if (!requested && count > 0 && last >= count - THRESHOLD) {
            // Set before calling, so further scrolling asks nothing until reset.
            requested = true
            listener?.invoke()
        }
    }

    private companion object {
        const val PAGE_SIZE = 20
        const val THRESHOLD = 3
    }
}
