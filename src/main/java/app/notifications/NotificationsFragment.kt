/*
 * Shows a swipe-refreshable list of notifications: it loads the first page through
 * norneNoController and appends later pages when the adapter's load-more listener fires. Views are
 * bound in onViewCreated and released in onDestroyView. onStart loads only when no list is held;
 * otherwise it refills an empty adapter from the held list. The fragment is the LoadingProgress
 * for first-page loads, and a NoInternetException or an empty result switches to an empty-state
 * button that opens the menu.
 */
package app.notifications

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.norneno.data.dto.Notification
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.ws.response.NotificationResponse
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.command.GetNotificationsCommand
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.exception.NoInternetException
import com.norneno.presentation.base.view.ShadowNotifyButton
import com.norneno.presentation.base.view.layoutManager.FSStaggeredGridLayoutManager
import com.norneno.presentation.base.view.toolbar.FSToolbar

import app.bottomdialog.ColorUtils
import app.bottomdialog.ListUtils
import app.bottomdialog.ResourceUtils
import app.bottomdialog.hide
import app.bottomdialog.isEmpty
import app.bottomdialog.setVisible
import app.bottomdialog.show
import app.bottomdialog.showAttentionTextDialog
import actionbar.ActionBarController
import app.core.ListCache
import app.ui.base.ToolbarFragment
import app.widget.LoadingProgress
import feature.notification.NotificationAdapter
import ru.NorneNo.EssentukiShawerma.R

class NotificationsFragment : ToolbarFragment(), LoadingProgress {

    private var refreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var progressView: LoadingProgress? = null
    private var emptyButton: ShadowNotifyButton? = null

    private var adapter: NotificationAdapter? = null
    private var layoutManager: FSStaggeredGridLayoutManager? = null
    /**
     * Last non-empty first page received, kept so onStart can refill the adapter without a
     * request; paging appends do not update it.
     */
    private var notifications: List<Notification>? = null

    /**
     * Set by each loadNotifications call; pull-to-refresh passes false so only the swipe spinner
     * shows, not the progress view.
     */
    private var progressEnabled = true

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        adapter = NotificationAdapter()
        // The empty button starts hidden with its own button part off; only showEmptyState makes
        // it visible.
        if (emptyButton != null) {
            emptyButton!!.setContent(ResourceUtils.getString(R.string.notification_empty), null)
            emptyButton!!.setButtonVisibility(false)
            emptyButton!!.setVisible(false)
        }

        val toolbar: FSToolbar = view.findViewById(R.id.notifications_toolbar)
        setupToolbar(toolbar)

        refreshLayout?.setColorSchemeColors(*ColorUtils.getColors(context))

        // Starts with one span; onConfigurationChanged calls updateSpans when the configuration
        // changes.
        layoutManager = FSStaggeredGridLayoutManager(context, 1)
        recyclerView = view.findViewById(R.id.list_notification)
        recyclerView?.layoutManager = layoutManager

        refreshLayout?.setOnRefreshListener {
            // Refresh drops ListCache, tells the callback to clear its cache and skips the cached
            // result, so the first page is fetched again.
            ListCache.clear()
            loadNotifications(clearCache = true, showProgress = false, loadCache = false)
        }

        adapter?.setLoadMoreListener {
            // A null item is ignored; any other is cast to Notification and used as the anchor for
            // the next page.
            if (it != null) {
                loadPageAfter(it as Notification)
            }
        }

        recyclerView?.adapter = adapter

        emptyButton?.setOnClickListener { _ ->
            getContextCallbacks()?.openMenu(MenuTypeItem.MENU)
        }
    }

    override fun onStart() {
        super.onStart()
        ActionBarController.setTitle(getString(R.string.title_notifications))
        // notifications is null both before the first load and after onDestroyView, so a recreated
        // view reloads with progress instead of reusing the old list.
        if (ListUtils.isEmpty(notifications)) {
            loadNotifications(true)
        } else if (adapter?.isEmpty() == true) {
            adapter?.setItems(notifications)
            emptyButton?.hide()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        refreshLayout = null
        // The adapter is detached before references are dropped so the RecyclerView no longer
        // holds it.
        recyclerView?.adapter = null
        recyclerView = null
        progressView = null
        emptyButton = null
        adapter = null
        layoutManager = null
        notifications = null
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        layoutManager?.updateSpans()
    }

    private fun loadPageAfter(notification: Notification) {
        // The adapter's item count is the offset: with 20 items shown, the next request asks for
        // offset 20 after the anchor's id.
        val adapterOffset = adapter?.getDataCount() ?: 0

        val command = GetNotificationsCommand(
            parentId = notification.id,
            offset = adapterOffset)

        // This callback has no progress set, so paging shows no progress view, and errors other
        // than NoInternetException are ignored.
        val callback = ErrorLoadCallback<NotificationResponse>().apply {
            onError = {
                if (it is NoInternetException) {
                    context.showAttentionTextDialog(getString(R.string.error_loading)) {}
                }
            }
            onSuccess = { response ->
                adapter?.appendItems(response.notifications)
            }
        }
        norneNoController.execute(command, callback)
    }

    private fun loadNotifications(showProgress: Boolean = true, loadCache: Boolean = true, clearCache: Boolean = false) {
        progressEnabled = showProgress
        // The adapter stays disabled until a successful response re-enables it; after an error it
        // remains disabled until a later load succeeds.
        adapter?.enabled = false

        // A null parentId asks for the top level from its start, however many pages the list
        // holds; loadPageAfter passes the clicked item's id to fetch the page after it.
        val command = GetNotificationsCommand(parentId = null, offset = 0)
        val callback = ErrorLoadCallback<NotificationResponse>().apply {
            this.clearCache = clearCache
            // Showing the list and hiding the empty button first lets a retry leave the empty
            // state.
            this.onPreExecute = {
                recyclerView?.show()
                emptyButton?.hide()
            }
            this.progress = this@NotificationsFragment
            this.onError = {
                if (it is NoInternetException) {
                    // Without internet the whole refresh layout is hidden; a later non-empty
                    // success makes it visible again through setVisible.
                    refreshLayout?.hide()
                    showEmptyState()
                }
            }
            this.onSuccess = { response ->
                adapter?.enabled = true
                val items = response.notifications
                refreshLayout?.setVisible(ListUtils.isNotEmpty(items))
                if (ListUtils.isNotEmpty(items)) {
                    notifications = items
                    adapter?.setItems(items)
                } else {
                    showEmptyState()
                }
            }
        }
        // loadCache is true by default and false on pull-to-refresh.
        norneNoController.execute(command, callback, loadCache)
    }

    private fun showEmptyState() {
        recyclerView?.hide()
        emptyButton?.show()
    }

    private fun bindViews(view: View) {
        refreshLayout = view.findViewById(R.id.swipe_refresh_notification)
        emptyButton = view.findViewById(R.id.empty_image_notification)
        // The view with this id must implement LoadingProgress or the cast throws.
        progressView = view.findViewById<View>(R.id.progress_view_notification) as LoadingProgress
    }

    /**
     * The first-page callback calls this; it does nothing while progressEnabled is false.
     */
    override fun showProgress() {
        if (progressEnabled) {
            progressView?.showProgress()
        }
    }

    override fun hideProgress() {
        // Ends the swipe spinner as well as the progress view, so one call covers both the refresh
        // path and the normal path.
        if (refreshLayout?.isRefreshing == true) {
            refreshLayout?.isRefreshing = false
        }
        progressView?.hideProgress()
    }

    companion object Factory {

        fun create(): NotificationsFragment = NotificationsFragment()

    }
}
