/*
 * Shows a support chat screen: an in-memory list of messages loaded from the network page by page,
 * plus a text box and an optional image attachment for sending. On view creation it wires the
 * views and starts a main-thread poll that fetches newer messages every 10 seconds and, when the
 * regional chat settings ask for it, marks messages read. Every fetch goes through loadMessages,
 * whose success merges results into messages by id, sorts them by id, stores them through ChatPref
 * and hands clones to the adapter. Sending text and sending an image share the isSending flag,
 * which blocks a second send or attach until the request's callback restores the send button.
 */
package app.chat

import actionbar.ActionBarController
import app.chat.adapter.ChatAdapter
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.base.ToolbarFragment
import com.norneno.data.dto.chat.ChatUser
import com.norneno.data.dto.chat.Message
import com.norneno.data.dto.chat.MessageStatus
import com.norneno.data.dto.chat.MessageStatusBody
import com.norneno.data.pref.ChatPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.ws.response.GetChatResponse
import com.norneno.data.ws.response.MessageStatusesResponse
import com.norneno.data.ws.response.SuccessResponse
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.command.GetChatCommand
import com.norneno.domain.command.MessageStatusesCommand
import com.norneno.domain.command.SendImageMessageCommand
import com.norneno.domain.command.SendMessageCommand
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.exception.NoInternetException
import com.norneno.domain.managers.CameraGalleryManager
import com.norneno.presentation.base.view.toolbar.FSToolbar
import com.google.android.material.color.MaterialColors
import ui.dialog.addButton
import app.bottomdialog.ColorUtils
import app.bottomdialog.hasItems
import app.bottomdialog.hide
import app.bottomdialog.setVisible
import app.bottomdialog.show
import app.bottomdialog.showAttentionFragmentDialog
import app.options.FragmentInjector
import app.options.ThemeHelper
import app.options.TintUtils as TintHelper
import permissions.permissionsBuilder
import query.GeoQuery
import ru.NorneNo.EssentukiShawerma.R
import java.io.File

class ChatFragment : ToolbarFragment() {

    companion object {
        fun create(): ChatFragment {
            return ChatFragment()
        }
    }

    /**
     * Set true by showSendProgress and false by showSendButton; sendMessage, sendImage and
     * openImagePicker return early while it is true.
     */
    private var isSending = false
    private var adapter: ChatAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    private var cameraGalleryManager: CameraGalleryManager? = null

    private var messagesRecycler: RecyclerView? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var sendButton: ImageButton? = null
    private var sendFileButton: ImageButton? = null
    private var messageInput: EditText? = null
    private var progressBar: ProgressBar? = null
    private var scrollDownButton: ImageButton? = null
    private var backgroundLayout: LinearLayout? = null

    /**
     * Kept sorted ascending by id after every merge, so first() is the oldest message and last()
     * the newest, which loadMessages uses as its paging cursors. The poll replaces it wholesale
     * from ChatPref while it is empty.
     */
    private var messages = ArrayList<Message>()
    /**
     * Recomputed on every scroll; true when fewer than 5 items lie past the last fully visible
     * one. It starts true, so new messages scroll the list down before the user has scrolled.
     */
    private var canLoadNewer = true

    /**
     * Both launchers are registered as property initializers, during construction, which is before
     * the fragment is created as registerForActivityResult requires.
     */
    private val galleryLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onGalleryResult(it)
    }

    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onCameraResult(it)
    }

    /**
     * Bound to the main looper, so the poll runnable and the loads it starts run on the UI thread
     * alongside the views they touch.
     */
    private val refreshHandler = Handler(Looper.getMainLooper())

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_chat, container, false)
        messagesRecycler = view.findViewById(R.id.chat_recycler)
        swipeRefresh = view.findViewById(R.id.chat_swipe)
        sendButton = view.findViewById(R.id.send_message_button)
        sendFileButton = view.findViewById(R.id.send_file_button)
        messageInput = view.findViewById(R.id.chat_text_input)
        progressBar = view.findViewById(R.id.chat_progress_bar)
        scrollDownButton = view.findViewById(R.id.scroll_down_button)
        backgroundLayout = view.findViewById(R.id.chat_background)
        return view
    }

    /**
     * After the view references are cleared, late network callbacks reach them through ?. and do
     * nothing.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // The poll started for this view goes with it.
        refreshHandler.removeCallbacksAndMessages(null)
        layoutManager = null
        cameraGalleryManager = null
        messagesRecycler?.adapter = null
        messagesRecycler = null
        adapter = null
        swipeRefresh = null
        sendButton = null
        sendFileButton = null
        messageInput = null
        progressBar = null
        scrollDownButton = null
        backgroundLayout = null
    }

    /**
     * Resubmits the in-memory list to the adapter without scrolling, so returning to the screen
     * shows what was loaded before.
     */
    override fun onResume() {
        super.onResume()
        refreshMessageList()
    }

    override fun onStart() {
        super.onStart()
        ActionBarController.setTitle(getString(R.string.support_chat))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        FragmentInjector.inject(this)

        val toolbar: FSToolbar = view.findViewById(R.id.chat_toolbar)
        setupToolbar(toolbar)

        adapter = ChatAdapter()

        sendButton?.setOnClickListener { onSendClick() }
        scrollDownButton?.setOnClickListener { onScrollDownClick() }

        messagesRecycler?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Worked example: with counter 20 and last fully visible item 16, 20 - 16 = 4 < 5,
                // so canLoadNewer becomes true; with last visible 14 the gap is 6 and it becomes
                // false.
                val firstVisibleItem = layoutManager?.findFirstCompletelyVisibleItemPosition()
                val lastVisibleItem = layoutManager?.findLastCompletelyVisibleItemPosition()
                val counter = adapter?.itemCount ?: 0
                // True when the list is empty or every item is fully visible at once, that is,
                // when there is nothing to scroll.
                val isScrolledToBegin = counter == 0 || (firstVisibleItem != null && firstVisibleItem == 0 && (lastVisibleItem != null && lastVisibleItem == counter - 1))
                canLoadNewer = firstVisibleItem != null && lastVisibleItem != null && counter - lastVisibleItem < 5
                if (dy != 0) {
                    // The scroll-down button is shown only while scrolling with positive dy, when
                    // the list does not fit on screen and more than 4 items lie below; a zero dy
                    // leaves its visibility unchanged.
                    scrollDownButton?.setVisible(dy > 0 && !isScrolledToBegin && !canLoadNewer)
                }
            }
        })

        val regionalSettings = SettingsPref.regionalSettings
        val chat = regionalSettings?.chat
        // Attachments are offered only when the regional chat settings say uploadFiles is true;
        // missing settings hide the button.
        sendFileButton?.visibility = if (chat?.uploadFiles == true) View.VISIBLE else View.GONE
        sendFileButton?.setOnClickListener { onAttachClick() }

        // stackFromEnd keeps a short list pinned to the bottom, next to the input, as chats
        // usually look.
        layoutManager = LinearLayoutManager(context).apply { stackFromEnd = true }
        layoutManager?.reverseLayout = false
        messagesRecycler?.adapter = adapter
        messagesRecycler?.layoutManager = layoutManager
        messagesRecycler?.smoothScrollToPosition(0)

        swipeRefresh?.setColorSchemeColors(ColorUtils.getMainColor(context))
        swipeRefresh?.setOnRefreshListener { onRefresh() }
        applyColors()

        // Polls the chat every 10 seconds while the fragment is resumed.
        val pollView = view
        val refreshRunnable = object : Runnable {

            override fun run() {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    // With messages already in memory only newer ones are requested, after the
                    // newest id; otherwise the cached list from ChatPref is loaded first and a
                    // full LOAD follows, which sends no cursor.
                    if (messages.size > 0) {
                        loadMessages(LoadType.LOAD_NEW)
                    } else {
                        messages = ChatPref.getListMessages()
                        loadMessages(LoadType.LOAD)
                    }
                    if (chat?.updateMessageStatuses == true) {
                        markMessagesRead()
                    }
                }
                // The runnable re-posts itself every 10 seconds while the view it was started for
                // is shown; onDestroyView removes the tick still waiting, so a destroyed or
                // recreated view ends this loop.
                if (this@ChatFragment.view === pollView) refreshHandler.postDelayed(this, 10_000)
            }
        }
        refreshHandler.post(refreshRunnable)

        // The manager gets the camera permission, and its forResultListener routes the intents it
        // builds to the matching launcher by request code; any other request code is ignored.
        cameraGalleryManager = CameraGalleryManager(context, permissionsBuilder("android.permission.CAMERA").build(), this)
        cameraGalleryManager?.forResultListener = { intent: Intent, requestCode: Int ->
            when (requestCode) {
                CameraGalleryManager.ATTACH_IMAGE_GALLERY_REQUEST_CODE -> launchIntent(intent, galleryLauncher)
                CameraGalleryManager.ATTACH_IMAGE_CAMERA_REQUEST_CODE -> launchIntent(intent, cameraLauncher)
            }
        }
    }

    private fun onGalleryResult(result: ActivityResult) {
        val file = cameraGalleryManager?.getImage(CameraGalleryManager.ATTACH_IMAGE_GALLERY_REQUEST_CODE, result.resultCode, result.data)
        file?.let { confirmSendImage(it) }
    }

    /**
     * Builds the request filter from the memory list: LOAD_PREV asks for messages before the
     * oldest id, LOAD_NEW for those after the newest id, and LOAD or an empty list sends no
     * cursor. Example: with ids 5 to 9 held, LOAD_PREV puts before_message_id = 5 and LOAD_NEW
     * puts after_message_id = 9.
     */
    private fun loadMessages(loadType: LoadType) {
        val listFilter = GeoQuery()
        if (messages.hasItems()) {
            when (loadType) {
                LoadType.LOAD_PREV -> listFilter.put("before_message_id", messages.first().id)
                LoadType.LOAD_NEW -> listFilter.put("after_message_id", messages.last().id)
                else -> {}
            }
        }
        val command = GetChatCommand(listFilter)
        val callback = ErrorLoadCallback<GetChatResponse>()
        // A failed load only stops the refresh spinner; messages stay unchanged and a missing
        // connection is just logged.
        callback.setOnError { t: Throwable ->
            swipeRefresh?.isRefreshing = false
            if (t is NoInternetException) {
                Log.e("ChatFragment", "NoInternetException")
            }
        }
        callback.setOnSuccess { response: GetChatResponse ->
            response.data?.let {
                // Null or empty data merges nothing, but the spinner is still stopped below.
                if (it.hasItems()) {
                    mergeMessages(it, loadType)
                }
            }
            swipeRefresh?.isRefreshing = false
        }
        norneNoController.execute(command, callback)
    }

    private fun markMessagesRead() {

        // Collects ids of messages not yet READED whose sender is not OPERATOR; when none are left
        // the method returns without a request.
        val ids = messages.filter { it.status != MessageStatus.READED && it.from != ChatUser.OPERATOR }.map { message: Message -> message.id }
        val statusBody = MessageStatusBody( ids )

        if (!statusBody.messagesIds.hasItems()) return

        val command = MessageStatusesCommand(statusBody)
        val callback = ErrorLoadCallback<MessageStatusesResponse>()
        callback.setOnError { }
        // The response maps ids to flags, and applyReadStatuses marks the matching messages in
        // place.
        callback.setOnSuccess { response: MessageStatusesResponse -> applyReadStatuses(response.statuses) }
        norneNoController.execute(command, callback)
    }

    private fun onSendClick() {
        sendMessage()
    }

    private fun onScrollDownClick() {
        // Scrolls to position itemCount, or to 1 when there is no adapter.
        messagesRecycler?.smoothScrollToPosition(adapter?.itemCount ?: 1)
    }

    private fun onAttachClick() {
        openImagePicker()
    }

    /**
     * Swipe-to-refresh pages backwards, loading messages older than the oldest one held.
     */
    private fun onRefresh() {
        loadMessages(LoadType.LOAD_PREV)
    }

    private fun onCameraResult(result: ActivityResult) {
        val file = cameraGalleryManager?.getImage(CameraGalleryManager.ATTACH_IMAGE_CAMERA_REQUEST_CODE, result.resultCode, result.data)
        file?.let { confirmSendImage(it) }
    }

    /**
     * Does nothing for a null file or while a send is running. On success it fetches newer
     * messages so the sent image shows up, then restores the send button; either way the progress
     * shown below ends in a callback.
     */
    private fun sendImage(file: File?) {
        if (file == null || isSending) return

        val command = SendImageMessageCommand(file)
        val callback = ErrorLoadCallback<SuccessResponse>()
        callback.setOnError { t: Throwable ->
            showSendButton()
            if (t is NoInternetException) {
                android.util.Log.e("ChatFragment", "NoInternetException")
            }
        }
        callback.setOnSuccess {
            loadMessages(LoadType.LOAD_NEW)
            showSendButton()
        }
        norneNoController.execute(command, callback)
        showSendProgress()
    }

    /**
     * Choosing no closes the dialog without sending, so the picked file is not used.
     */
    private fun confirmSendImage(file: File) {
        showAttentionFragmentDialog(R.string.chat_send_image_message_dialog) {
            addButton(R.string.general_yes) { sendImage(file) }
            addButton(R.string.general_no) { }
        }
    }

    /**
     * Sends the input text under the key "message". The input is cleared only on success, so a
     * failed send keeps the typed text for another try.
     */
    private fun sendMessage() {
        if (isSending) return

        val messageBody = GeoQuery()
        messageBody.putString("message", messageInput?.text.toString())
        val command = SendMessageCommand(messageBody)
        val callback = ErrorLoadCallback<SuccessResponse>()
        callback.setOnError { t: Throwable ->
            if (t is NoInternetException) {
                android.util.Log.e("ChatFragment", "NoInternetException")
            }
            showSendButton()
        }
        callback.setOnSuccess {
            messageInput?.setText("")
            loadMessages(LoadType.LOAD_NEW)
            showSendButton()
        }
        norneNoController.execute(command, callback)
        showSendProgress()
    }

    /**
     * Each theme attribute falls back to opaque black 0xFF000000 when it cannot be resolved; a
     * BRIGHT toolbar style forces a white chat background instead of the toolbar colour.
     */
    private fun applyColors() {
        val sendBackground = ThemeHelper.getAccentColor(context)
        sendFileButton?.background?.setTint(sendBackground)
        messageInput?.background?.setTint(sendBackground)
        messageInput?.setTextColor(MaterialColors.getColor(context, R.attr.colorMainText, 0xFF000000.toInt()))

        TintHelper.applyTint(sendButton?.background, ColorUtils.getMainColor(context), TintHelper.TintMode.SRC)
        TintHelper.applyTint(scrollDownButton?.background, ColorUtils.getMainColor(context), TintHelper.TintMode.SRC)

        val buttonsText = MaterialColors.getColor(context, R.attr.colorButtonText, 0xFF000000.toInt())
        sendButton?.setColorFilter(buttonsText)
        scrollDownButton?.setColorFilter(buttonsText)

        val chatBackground = when(ThemeHelper.getToolbarStyle(context)) {
            ThemeHelper.ToolbarStyle.BRIGHT -> Color.WHITE
            else -> MaterialColors.getColor(context, R.attr.colorToolbar, 0xFF000000.toInt()) }
        backgroundLayout?.setBackgroundColor(chatBackground)
    }

    private fun openImagePicker() {
        if (!isSending) {
            cameraGalleryManager?.openDialog()
        }
    }

    /**
     * Paired with showSendButton, which every send callback calls, so the button and the flag come
     * back on success and on failure.
     */
    private fun showSendProgress() {
        isSending = true
        sendButton?.hide()
        progressBar?.show()
    }

    private fun showSendButton() {
        isSending = false
        sendButton?.show()
        progressBar?.hide()
    }

    /**
     * Hands the adapter a new list built from clone() of each message rather than the live
     * messages list that merges and read statuses keep changing.
     */
    private fun copyMessages(): List<Message> {
        val result = ArrayList<Message>()
        for (oldMessage in messages) {
            val message = oldMessage.clone()
            result.add(message)
        }
        return result
    }

    /**
     * When a scroll is asked for, it waits for the next global layout so the RecyclerView already
     * holds the submitted items, scrolls to the end, and removes the listener so it fires once.
     */
    private fun refreshMessageList(isNeededScroll: Boolean = false) {
        adapter?.submitMessages(copyMessages())
        if (isNeededScroll) {
            messagesRecycler?.apply {
                viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        messagesRecycler?.smoothScrollToPosition(adapter?.itemCount ?: 1)
                        messagesRecycler?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        }
    }

    /**
     * Adds only messages whose id is not held yet, so a repeated id is skipped, then sorts by id,
     * redraws and stores the list through ChatPref. Example: holding ids 1, 2, 3 and receiving 3,
     * 4 adds only 4 and stores 1 to 4.
     */
    private fun mergeMessages(additionalList: List<Message>, action: LoadType) {
        val ids = messages.map { it.id }
        var newMessages = false

        // Only the last message of the batch decides whether to scroll down.
        additionalList.forEach {
            if (!ids.contains(it.id)) {
                messages.add(it)
            }
            // Any LOAD scrolls; LOAD_NEW scrolls when that message is from CLIENT or the user is
            // near the bottom; LOAD_PREV never scrolls, so paging back keeps the user's place.
            newMessages = (it.from == ChatUser.CLIENT && action == LoadType.LOAD_NEW) || (canLoadNewer && action == LoadType.LOAD_NEW) || action == LoadType.LOAD
        }
        // With status updates enabled, every merge also sends the read request, before the list is
        // sorted and redrawn.
        if (SettingsPref.regionalSettings?.chat?.updateMessageStatuses == true) markMessagesRead()

        messages.sortBy { it.id }
        refreshMessageList(newMessages)
        ChatPref.updateMessages(messages)
    }

    /**
     * Keys are message ids as strings and only entries equal to true mark a message; a null map
     * changes nothing. The list is redrawn, without scrolling, only if at least one message
     * changed.
     */
    private fun applyReadStatuses(statuses: Map<String, Boolean>?) {
        var needRefresh = false
        messages.forEach {
            val id = it.id.toString()
            if( statuses != null && statuses.containsKey(id) && statuses[id] == true) {
                needRefresh = true
                it.setReadedStatus()
            }
        }
        if (needRefresh) {
            refreshMessageList()
        }
    }

    /**
     * LOAD fetches with no cursor, LOAD_PREV pages back from the oldest id, LOAD_NEW asks for
     * messages after the newest id.
     */
    private enum class LoadType {
        LOAD, LOAD_PREV, LOAD_NEW
    }


}
