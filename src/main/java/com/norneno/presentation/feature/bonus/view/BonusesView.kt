package com.norneno.presentation.feature.bonus.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.widget.LoadingProgress
import bonus.BonusReportAdapter
import com.norneno.data.dto.bonuses.BonusReport
import com.norneno.data.ws.response.ClientBonusesResponse
import com.norneno.presentation.base.view.ProgressView
import ru.NorneNo.EssentukiShawerma.R

/** The bonus balance and its history, loaded a page at a time as the list scrolls to its end. */
class BonusesView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), LoadingProgress {

    private val list: RecyclerView by lazy { findViewById(R.id.bonusesList) }
    private val balance: TextView by lazy { findViewById(R.id.bonusesBalance) }
    private val empty: TextView by lazy { findViewById(R.id.bonusesEmpty) }
    private val progress: ProgressView by lazy { findViewById(R.id.bonusesProgress) }
    private val adapter = BonusReportAdapter()
    private var onLoad: ((Int, Boolean, Boolean, Boolean) -> Unit)? = null
    private var onLoadMore: ((Int, String) -> Unit)? = null
    /**
     * Set only by a successful first page, so after a failed first load shouldReload returns true
     * again.
     */
    private var loaded = false
    private var loading = false
    private var hasMore = false

    override fun onFinishInflate() {
        super.onFinishInflate()
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Fires whenever the last row is visible; loadMore itself blocks duplicates and
                // filters out empty lists.
                if ((recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() >= adapter.items.size - 1) loadMore()
            }
        })
    }

    fun setOnLoadListener(listener: (limit: Int, showProgress: Boolean, loadCache: Boolean, clearCache: Boolean) -> Unit) {
        onLoad = listener
    }

    fun setOnLoadMoreListener(listener: (limit: Int, lastId: String) -> Unit) {
        onLoadMore = listener
    }

    /**
     * True only before the first page has arrived and while no request is running.
     */
    fun shouldReload() = !loaded && !loading

    fun reload(showProgress: Boolean) {
        loading = true
        // Asks for the first page with the cache allowed and not cleared.
        onLoad?.invoke(LIMIT, showProgress, true, false)
    }

    private fun loadMore() {
        // Only a BonusReport gives an id to continue from; an empty list or a non-report last row
        // asks for nothing.
        val last = adapter.items.lastOrNull() as? BonusReport ?: return
        if (loading || !hasMore) return
        loading = true
        onLoadMore?.invoke(LIMIT, last.id)
    }

    fun setBonuses(response: ClientBonusesResponse) {
        loaded = true
        balance.text = context.getString(R.string.bonuses_balance, response.balance)
        adapter.setItems(response.bonuses)
        onPage(response)
        // The empty label depends only on the first page.
        empty.isVisible = response.bonuses.isEmpty()
    }

    fun appendBonuses(response: ClientBonusesResponse) {
        adapter.appendItems(response.bonuses)
        onPage(response)
    }

    private fun onPage(response: ClientBonusesResponse) {
        loading = false
        // 20 items means another page may follow, and 13 means the end. A final page of exactly 20
        // leads to one more request, which then comes back short.
        hasMore = response.bonuses.size == LIMIT
        adapter.setHasMore(hasMore)
    }

    fun onLoadFailed() {
        loading = false
    }

    override fun showProgress() = progress.showProgress()

    override fun hideProgress() = progress.hideProgress()

    companion object {
        const val LIMIT = 20
    }
}
