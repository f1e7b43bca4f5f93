/*
 * Shows the review list with a form for posting a review and a way to file complaints against
 * existing reviews. onCreateView builds a FeedbackAdapter, and onViewCreated casts the root view
 * to FeedbackView and wires its listeners. Loading, sending and attaching are routed back to
 * private methods that build commands, run them through norneNoController, and write results back
 * into the view from callbacks. Image attachment goes through CameraGalleryManager, which hands an
 * intent and request code to forResultListener; the matching launcher returns the result to
 * getImage. View references are nulled in onDestroyView, so every later use goes through safe
 * calls.
 */
package app.feedback

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import app.feedback.adapter.FeedbackAdapter
import app.ui.base.ToolbarFragment
import app.bottomdialog.ResourceUtils
import app.bottomdialog.showAttentionFragmentDialog
import app.bottomdialog.showAttentionMessage
import com.norneno.data.dto.feedback.FeedBackType
import com.norneno.data.pref.FeedbackBanPref
import com.norneno.data.ws.response.FeedBackResponse
import com.norneno.data.ws.response.OrderFeedBackResponse
import com.norneno.data.ws.response.SendFeedBackResponse
import com.norneno.data.ws.response.SuccessResponse
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.command.ComplaintCommand
import com.norneno.domain.command.GetFeedBacksCommand
import com.norneno.domain.command.GetOrderFeedBackCommand
import com.norneno.domain.command.SendFeedBackCommand
import com.norneno.domain.command.SendFeedbackWithImageCommand
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.exception.LimitIntervalException
import com.norneno.domain.exception.NoInternetException
import com.norneno.domain.managers.CameraGalleryManager
import com.norneno.presentation.base.bottomDialog.BottomDialog
import com.norneno.presentation.base.view.toolbar.FSToolbar
import com.norneno.presentation.feature.feedback.view.FeedbackView
import actionbar.ActionBarController
import analytics.Analytics
import ui.dialog.addCancelButton
import permissions.permissionsBuilder
import feedback.FeedbackActions
import feedback.SendComplaintView
import ru.NorneNo.EssentukiShawerma.R
import java.io.File

class FeedbackFragment : ToolbarFragment() {

    private var complaintHandler: FeedbackAdapter? = null
    private var feedbackView: FeedbackView? = null
    private var cameraGalleryManager: CameraGalleryManager? = null

    /**
     * Scrolls to the review whose id came in the activity intent, if there is one. The position is
     * one past the list index, so a match at index 2 scrolls to position 3. If several items
     * match, each triggers a scroll and the last one wins.
     */
    private fun scrollToFeedBack(response: FeedBackResponse) {
        val id: String? = getMainActivity()?.intent?.getStringExtra("EXTRA_FEEDBACK_ID")
        if (id == null) return
        response.feedBacks?.forEachIndexed { i, item ->
            if (item.id == id) feedbackView?.scrollToPosition(i.inc())
        }
    }

    // 146 and 147 are the request codes CameraGalleryManager hands to the result listener
    private val galleryLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            cameraGalleryManager?.getImage(CameraGalleryManager.ATTACH_IMAGE_GALLERY_REQUEST_CODE, activityResult.resultCode, activityResult.data)
                ?.let { feedbackView?.showImage(it) }
        }
    /**
     * Both launchers are field initializers, so they register while the fragment is constructed,
     * as the Activity Result API requires before the fragment is created. Each one passes its own
     * fixed request code, so getImage knows whether the result came from the gallery or the
     * camera.
     */
    private val cameraLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            cameraGalleryManager?.getImage(CameraGalleryManager.ATTACH_IMAGE_CAMERA_REQUEST_CODE, activityResult.resultCode, activityResult.data)
                ?.let { feedbackView?.showImage(it) }
        }

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The adapter is rebuilt for every new view and released in onDestroyView. It must exist
        // before onViewCreated hands it to the view.
        complaintHandler = FeedbackAdapter().apply {
            onFeedbackClickListener = { feedBack, _ ->
                // The complaint is typed into a SendComplaintView in a bottom sheet; its send button
                // hands the text to ComplaintSender, which keeps the sheet open when it is empty.
                val complaintView = SendComplaintView.create(context)
                val dialog = BottomDialog.showDialog(complaintView, childFragmentManager, this@FeedbackFragment, true) { addCancelButton {} }
                complaintView.setOnSendListener(ComplaintSender(this@FeedbackFragment, feedBack.id.orEmpty(), dialog))
            }
        }
        // The layout root must be a FeedbackView, because onViewCreated casts it and would throw
        // ClassCastException otherwise.
        return inflater.inflate(R.layout.fragment_feedback, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        complaintHandler = null
        cameraGalleryManager = null
        // The view is cleared while the reference is still held, and only then dropped.
        feedbackView?.clear()
        feedbackView = null
    }

    override fun onStart() {
        super.onStart()
        ActionBarController.setTitle(getString(R.string.title_reviews_all))
        // The fallback runs whenever the chain yields null, for example when there is no view or
        // the view has no feedbacks yet. In that case only the order feedbacks are loaded.
        feedbackView?.takeIf { it.hasFeedbacks() }?.refresh(true) ?: loadOrderFeedBacks()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        feedbackView = view as FeedbackView

        setupToolbar(view.findViewById<FSToolbar>(R.id.feedback_toolbar))

        feedbackView?.setComplaintHandler(complaintHandler)
        feedbackView?.setOnLoadFeedbacksListener { userType, count, progress, withCache, forceProgress ->
            loadFeedBacks(userType, count, progress, withCache, forceProgress)
            // Every list load also reloads the order feedbacks, so both stay in step.
            loadOrderFeedBacks()
        }
        feedbackView?.setOnLoadFeedbackByIdListener { userType, limit, feedbackId ->
            loadFeedBacksById(userType, limit, feedbackId)
        }
        feedbackView?.setOnSendFeedbackListener { message, type, image, orderId ->
            submitFeedback(message, type, image, orderId)
        }
        feedbackView?.setOnAttachClickListener { isFromFeedback ->
            cameraGalleryManager?.openDialog(isFromFeedback)
        }
        cameraGalleryManager = CameraGalleryManager(context, permissionsBuilder(Manifest.permission.CAMERA).build(), this)
        // Changing the image first clears the preview by passing null.
        cameraGalleryManager?.changeImageListener = { feedbackView?.showImage(null) }
        // Request codes other than the two handled here are ignored, so no launcher starts for
        // them.
        cameraGalleryManager?.forResultListener = { intent, requestCode ->
            when (requestCode) {
                CameraGalleryManager.ATTACH_IMAGE_GALLERY_REQUEST_CODE -> launchIntent(intent, galleryLauncher)
                CameraGalleryManager.ATTACH_IMAGE_CAMERA_REQUEST_CODE -> launchIntent(intent, cameraLauncher)
            }
        }
    }

    /**
     * Acts as the send listener for one complaint sheet. It keeps the fragment and the sheet so it
     * can submit the complaint and then close the sheet.
     */
    private class ComplaintSender(
            private val fragment: FeedbackFragment,
            private val feedbackId: String,
            private val dialog: BottomDialog
    ) : (String) -> Unit {
        override fun invoke(message: String) {
            // isEmpty only rejects a zero-length text, so a message made only of spaces is still
            // sent.
            if (message.isEmpty()) fragment.showAttentionFragmentDialog(R.string.cant_send_empty_complaint) {}
            else {
                fragment.submitComplaint(feedbackId, message)
                dialog.dismiss()
            }
        }
    }

    /**
     * A NoInternetException is the only error shown to the user here; other errors show no
     * message.
     */
    private fun createSendFeedbackCallback(): ErrorLoadCallback<SendFeedBackResponse> {
        return ErrorLoadCallback<SendFeedBackResponse>().apply {
            setProgress(feedbackView)
            setOnError { t ->
                if (t is NoInternetException) {
                    Analytics.trackNoInternet()
                    showAttentionFragmentDialog(R.string.error_send_feedback) {}
                }
            }
            // Sending is tracked on every reply, but the form is reset only when isSuccess is
            // true. Order feedbacks are reloaded either way.
            setOnSuccess { response ->
                Analytics.trackFeedbackSent()
                if (response.isSuccess) {
                    showAttentionFragmentDialog(R.string.feedback_published_after_checking_moderator) {}
                    feedbackView?.resetForm()
                }
                loadOrderFeedBacks()
            }
        }
    }

    /**
     * A null item id asks for the whole list. A forced refresh also clears the cache, and
     * withCache is passed on to execute.
     */
    private fun loadFeedBacks(userType: FeedbackActions, count: Int, showProgress: Boolean, withCache: Boolean, forceProgress: Boolean) {
        val command = GetFeedBacksCommand(userType, count, null)
        val callback = ErrorLoadCallback<FeedBackResponse>()
        if (showProgress) {
            callback.setProgress(feedbackView)
        }
        callback.setCatchCache(true)
        callback.setClearCache(forceProgress)
        callback.setOnSuccess { response ->
            feedbackView?.showFeedBacks(response)
            scrollToFeedBack(response)
        }
        norneNoController.execute(command, callback, withCache)
    }

    private fun loadFeedBacksById(userType: FeedbackActions, count: Int, itemId: String) {
        val command = GetFeedBacksCommand(userType, count, itemId)
        val callback = ErrorLoadCallback<FeedBackResponse>()
        // Progress is shown on the adapter's send item view rather than on the whole screen.
        // withCache is left at execute's default.
        callback.setProgress(complaintHandler?.sendItemView)
        callback.setCatchCache(true)
        callback.setOnSuccess { response -> feedbackView?.showFeedBacksById(response) }
        norneNoController.execute(command, callback)
    }

    /**
     * This load has no progress indicator and no error handler, so a failure leaves the order
     * section unchanged.
     */
    private fun loadOrderFeedBacks() {
        val command = GetOrderFeedBackCommand()
        val callback = ErrorLoadCallback<OrderFeedBackResponse>()
        callback.setOnSuccess { response -> feedbackView?.showOrderFeedBacks(response) }
        norneNoController.execute(command, callback)
    }


    /**
     * The complaint command takes an Int id, so an id that does not parse, such as "abc", silently
     * sends nothing.
     */
    private fun submitComplaint(feedbackId: String, message: String) {
        feedbackId.toIntOrNull()?.let { id ->
            val command = ComplaintCommand(id, message)
            val callback = BaseLoadCallback<SuccessResponse>()
            callback.setOnError { t ->
                val error = if (t is LimitIntervalException) t.message else ResourceUtils.getString(R.string.error_no_internet)
                showAttentionMessage(error) {}
            }
            callback.setOnSuccess {
                showAttentionFragmentDialog(R.string.complaint_has_been_sent) {}
                // After a successful complaint, the review is removed from the list and its id is
                // saved to the ban list.
                complaintHandler?.removeFeedback(feedbackId)
                FeedbackBanPref.addFeedbackIdToBanList(feedbackId)
            }
            norneNoController.execute(command, callback)
        }
    }

    private fun submitFeedback(message: String, type: FeedBackType?, image: File?, orderId: String?) {
        // Tracked before validation, so rejected attempts are counted as well.
        Analytics.trackFeedbackSendStarted()
        // The checks run in order (message, then type, then order id), and only the first failure
        // is shown.
        when {
            message.isEmpty() -> showAttentionFragmentDialog(R.string.feedback_empty_message) {}
            type == null ->  showAttentionFragmentDialog(R.string.feedback_none_type) {}
            orderId == null -> showAttentionFragmentDialog(R.string.feedback_error_empty_order_id) {}
            else -> {
                val callback = createSendFeedbackCallback()
                // When an image is present, the image command is executed. If image is null, the
                // let chain yields null and the plain command runs instead. Both commands share
                // one callback.
                image?.let { img -> SendFeedbackWithImageCommand(message, type, img, orderId) }
                    ?.also { command -> norneNoController.execute(command, callback) }
                    ?: SendFeedBackCommand(message, type, orderId)
                        .also { command ->  norneNoController.execute(command, callback) }
            }
        }
    }

    companion object {
        fun newInstance() = FeedbackFragment()
    }
}
