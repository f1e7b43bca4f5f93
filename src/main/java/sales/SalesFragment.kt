/*
 * Shows special offers as sales in a one-column staggered grid and switches between that list and
 * an empty state, which has a themed illustration and a message button. loadSales first renders
 * cached branch data when allowed. It then runs GetBranchDataCommand through norneNoController and
 * renders again on success; pull-to-refresh bypasses the cache. Views are bound in onViewCreated,
 * the first load runs in onStart while the adapter is empty, and onDestroyView clears every
 * reference. After that, late callbacks change nothing on screen, and the fragment itself acts as
 * the load's progress indicator.
 */
package sales

import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import actionbar.ActionBarController
import app.bottomdialog.ColorUtils
import app.bottomdialog.hide
import app.bottomdialog.isEmpty
import app.bottomdialog.show
import app.offers.SalesAdapter
import app.ui.base.ToolbarFragment
import app.widget.LoadingProgress
import com.norneno.data.dto.sale.Sale
import com.norneno.data.ws.response.BranchDataResponse
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.cache.BranchDataCache
import com.norneno.domain.command.GetBranchDataCommand
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.exception.NoInternetException
import com.norneno.presentation.base.view.ShadowNotifyButton
import com.norneno.presentation.base.view.layoutManager.FSStaggeredGridLayoutManager
import com.sdsmdg.harjot.vectormaster.VectorMasterDrawable
import ru.NorneNo.EssentukiShawerma.R

class SalesFragment : ToolbarFragment(), LoadingProgress {
    companion object Factory {
        fun createFragment(): SalesFragment {
            return SalesFragment()
        }
    }

    private var recyclerView: RecyclerView? = null
    private var progressView: View? = null
    private var emptyImageView: ImageView? = null
    private var refreshLayout: SwipeRefreshLayout? = null
    private var layoutManager: FSStaggeredGridLayoutManager? = null
    private var adapter: SalesAdapter? = null
    private var promotionButton: ShadowNotifyButton? = null

    /**
     * Recolours the named paths of the empty_sales vector with the theme's empty-icon colours.
     * Paths 1, 2 and 4 are filled and path 3 is stroked with the main colour; path 5 is stroked
     * with the light colour. Each name must exist in the drawable.
     */
    private fun createEmptyDrawable(): Drawable {
        val mainColor = ColorUtils.getThemeColor(context, R.attr.colorEmptyIconMain)
        val lightColor = ColorUtils.getThemeColor(context, R.attr.colorEmptyIconLight)

        val drawable = VectorMasterDrawable(context, R.drawable.empty_sales)
        drawable.getPathModelByName("path_1").fillColor = mainColor
        drawable.getPathModelByName("path_2").fillColor = mainColor
        drawable.getPathModelByName("path_3").strokeColor = mainColor
        drawable.getPathModelByName("path_4").fillColor = mainColor
        drawable.getPathModelByName("path_5").strokeColor = lightColor
        return drawable
    }

    private fun showContent() {
        recyclerView?.let { show(it) }
        emptyImageView?.let { hide(it) }
        promotionButton?.let { hide(it) }
    }

    private fun setupLayoutManager() {
        // These guards matter because the delayed call from onConfigurationChanged can run after
        // the view has been destroyed.
        if (view == null) return
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) return

        layoutManager = FSStaggeredGridLayoutManager(context, 1)
        // Both are detached before the new pair is attached, so the RecyclerView drops its current
        // item views and lays the list out again with the fresh manager.
        recyclerView?.adapter = null
        recyclerView?.layoutManager = null
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = layoutManager
    }

    private fun convertSpecialOffers(branchDataResponse: BranchDataResponse) {
        // Only offers with isInforming are kept. A null specialOffers list gives null, which
        // setSales shows as the empty state.
        val sales = branchDataResponse.specialOffers
            ?.filter { it.isInforming }
            ?.map { Sale(it) }
        setSales(sales)
    }

    private fun setSales(sales: List<Sale>?) {
        when {
            sales.isNullOrEmpty() -> showEmptyState()
            else -> {
                showContent()
                // The old items are read before setItems replaces them. Each new sale copies
                // isShowDetail from the old sale with the same id, so a sale with id 7 that was
                // expanded before a refresh stays expanded.
                val cachedSales = adapter?.items?.filterIsInstance<Sale>()
                sales.forEach { sale ->
                    val point = cachedSales?.firstOrNull { it.id == sale.id }
                    point?.isShowDetail?.let { sale.isShowDetail = it }
                }
            }
        }
        // This runs for null and empty lists too, so the adapter is cleared along with the switch
        // to the empty state.
        adapter?.setItems(sales)
    }

    private fun showEmptyState() {
        recyclerView?.let { hide(it) }
        emptyImageView?.let { show(it) }
        promotionButton?.let { show(it) }
    }

    fun loadSales(loadCache: Boolean = true) {
        // Passing false, as pull-to-refresh does, skips the cache both here and in the execute
        // call.
        val cachedSales = if (loadCache) BranchDataCache.branchData else null
        if (cachedSales != null) {
            convertSpecialOffers(cachedSales)
        }
        val command = GetBranchDataCommand()
        val callback: BaseLoadCallback<BranchDataResponse> = ErrorLoadCallback()
        // Show the progress view only when nothing was taken from the cache
        callback.progress = if (cachedSales == null) this else null
        // Only a NoInternetException switches to the empty state. Other errors leave the current
        // list as it is.
        callback.onError = { throwable ->
            if (throwable is NoInternetException) {
                showEmptyState()
                promotionButton?.let { show(it) }
            }
        }
        callback.onSuccess = { convertSpecialOffers(it) }
        norneNoController.execute(command, callback, loadCache)
    }

    override fun showProgress() {
        // While a swipe refresh runs, the layout's own spinner is visible, so the separate
        // progress view stays hidden.
        if (refreshLayout?.isRefreshing == false) progressView?.let { show(it) }
    }

    override fun hideProgress() {
        // Ends both indicators: the swipe spinner, if it is running, and the progress view.
        if (refreshLayout?.isRefreshing == true) refreshLayout?.isRefreshing = false
        progressView?.let { hide(it) }
    }

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sales, container, false)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The rebuild runs 50 ms later on the RecyclerView's queue. By then the view may be gone,
        // which setupLayoutManager checks.
        recyclerView?.postDelayed({
            setupLayoutManager()
        }, 50)
    }

    override fun onStart() {
        super.onStart()
        ActionBarController.setTitle(getString(R.string.title_sales))
        // Loads only while the adapter has no items, so returning to the fragment reuses the list
        // already shown. A null adapter, meaning no view exists, skips loading.
        adapter?.apply { if (isEmpty()) loadSales() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A new adapter is made for each view and created before setupLayoutManager attaches it.
        adapter = SalesAdapter()
        recyclerView = view.findViewById(R.id.sales_recyclerView)
        setupLayoutManager()
        setupToolbar(view.findViewById(R.id.sales_toolbar))
        emptyImageView = view.findViewById(R.id.empty_view_sales)
        emptyImageView?.setImageDrawable(createEmptyDrawable())
        progressView = view.findViewById(R.id.progress_view)
        refreshLayout = view.findViewById(R.id.sales_view_refresh)
        refreshLayout?.setColorSchemeColors(ColorUtils.getAccentColor(context))
        // Refresh passes false, so fresh data is fetched without the cache.
        refreshLayout?.setOnRefreshListener { loadSales(false) }
        promotionButton = view.findViewById(R.id.empty_promotion_text)
        // The button's action is hidden; only the empty-sales title is shown.
        promotionButton?.setButtonVisibility(false)
        promotionButton?.setTitle(R.string.empty_sales)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Detaching the adapter before dropping the references stops the RecyclerView from holding
        // onto it after the view is destroyed.
        recyclerView?.adapter = null
        recyclerView = null
        progressView = null
        emptyImageView = null
        refreshLayout = null
        layoutManager = null
        adapter = null
        promotionButton = null
    }
}
