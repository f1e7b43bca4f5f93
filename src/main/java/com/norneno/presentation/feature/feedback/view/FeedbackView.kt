package com.norneno.presentation.feature.feedback.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.bottomdialog.hide
import app.bottomdialog.show
import app.feedback.adapter.FeedbackAdapter
import app.widget.LoadingProgress
import com.norneno.data.dto.feedback.FeedBack
import com.norneno.data.dto.feedback.FeedBackType
import com.norneno.data.ws.response.FeedBackResponse
import com.norneno.data.ws.response.OrderFeedBackResponse
import com.norneno.presentation.base.view.PrimaryButtonView
import feedback.FeedbackActions
import java.io.File
import ru.NorneNo.EssentukiShawerma.R

/** The reviews screen: everybody's or the user's own reviews, paged, under the send form. */
class FeedbackView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), LoadingProgress {

    private val list by lazy { findViewById<RecyclerView>(R.id.feedback_list) }
    private val swipe by lazy { findViewById<SwipeRefreshLayout>(R.id.feedback_swipe) }
    private val progress by lazy { findViewById<View>(R.id.feedback_progress) }

    private var adapter: FeedbackAdapter? = null
    /**
     * Sent with every load and pushed into the adapter, so rows and actions match the selected
     * tab.
     */
    private var userType = FeedbackActions.ALL
    /**
     * Set by any refresh; it stops showOrderFeedBacks from starting a second first load.
     */
    private var requested = false
    private var onLoad: ((FeedbackActions, Int, Boolean, Boolean, Boolean) -> Unit)? = null
    private var onLoadById: ((FeedbackActions, Int, String) -> Unit)? = null
    private var onSend: ((String, FeedBackType?, File?, String?) -> Unit)? = null
    private var onAttach: ((Boolean?) -> Unit)? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        list.layoutManager = LinearLayoutManager(context)
        swipe.setOnRefreshListener { refresh(true) }
        findViewById<PrimaryButtonView>(R.id.feedback_tab_all).setOnClickListener { selectType(FeedbackActions.ALL) }
        findViewById<PrimaryButtonView>(R.id.feedback_tab_my).setOnClickListener { selectType(FeedbackActions.MY) }
    }

    /**
     * Empties the list first so rows from the old tab do not stay on screen while the new one
     * loads.
     */
    private fun selectType(type: FeedbackActions) {
        userType = type
        adapter?.actions = type
        adapter?.clearItems()
        refresh(true)
    }

    fun setComplaintHandler(adapter: FeedbackAdapter?) {
        this.adapter = adapter
        // With null it only drops the stored adapter and stops without wiring anything.
        adapter ?: return
        adapter.actions = userType
        adapter.onSendListener = { onSend?.invoke(it.message, it.type, it.image, it.orderId) }
        // Pages on from the id of the last FeedBack row; any other kind of last row requests
        // nothing.
        adapter.setLoadMoreListener { last -> (last as? FeedBack)?.id?.let { onLoadById?.invoke(userType, PAGE_SIZE, it) } }
        list.adapter = adapter
    }

    fun setOnLoadFeedbacksListener(listener: (FeedbackActions, Int, Boolean, Boolean, Boolean) -> Unit) {
        onLoad = listener
    }

    fun setOnLoadFeedbackByIdListener(listener: (FeedbackActions, Int, String) -> Unit) {
        onLoadById = listener
    }

    fun setOnSendFeedbackListener(listener: (String, FeedBackType?, File?, String?) -> Unit) {
        onSend = listener
    }

    fun setOnAttachClickListener(listener: (Boolean?) -> Unit) {
        onAttach = listener
    }

    fun hasFeedbacks() = adapter?.items?.isNotEmpty() == true

    /** Loads the first page again; [force] skips the cached page. */
    fun refresh(force: Boolean) {
        requested = true
        // The flags are !swipe.isRefreshing, !force and force. A swipe gives (type, 20, false,
        // false, true): no second spinner over the pull indicator, and the cache is cleared.
        onLoad?.invoke(userType, PAGE_SIZE, !swipe.isRefreshing, !force, force)
    }

    fun showFeedBacks(response: FeedBackResponse) {
        // Replaces the rows with the first page and ends the pull indicator; paged answers go to
        // showFeedBacksById instead.
        swipe.isRefreshing = false
        adapter?.setItems(response.feedBacks)
    }

    fun showFeedBacksById(response: FeedBackResponse) = adapter?.appendItems(response.feedBacks)

    /** The first answer about the user's orders also starts the first load of reviews. */
    fun showOrderFeedBacks(response: OrderFeedBackResponse) {
        // Rewired on every answer, because the send form view can be recreated by the adapter.
        adapter?.sendItemView?.onAttachClick = { onAttach?.invoke(it) }
        adapter?.showOrderResponse(response)
        if (!requested) refresh(false)
    }

    fun showImage(file: File?) = adapter?.sendItemView?.showAttachment(file)

    fun scrollToPosition(position: Int) = list.scrollToPosition(position)

    fun resetForm() = adapter?.resetSendItem()

    fun clear() {
        list.adapter = null
        adapter = null
        onLoad = null
        onLoadById = null
        onSend = null
        onAttach = null
    }

    override fun showProgress() = progress.show()

    /**
     * Ends the pull indicator too, so a failed load does not leave it spinning.
     */
    override fun hideProgress() {
        swipe.isRefreshing = false
        progress.hide()
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
