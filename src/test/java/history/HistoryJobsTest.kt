/*
 * Robolectric tests of order history, reviews, notifications, chat and vacancy applications. Each
 * runs on an activity launched after the city and district are set from AppHost.city. launch waits
 * for the regional settings, and close flushes FSResultHandler and takes the activity through
 * pause, stop and destroy. Tests put data straight into AppHost.server, such as orders, chat
 * messages and images, and read what the app sent from it. Orders and chat are tied to owner, the
 * identity the app's requests carry. Screens are driven by clicking shown texts and views, with
 * results awaited through AppHost.idleUntil.
 */
package history

import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.bottomdialog.Router
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.dto.chat.ChatUser
import com.norneno.data.dto.chat.Message
import com.norneno.data.pref.ChatPref
import com.norneno.data.pref.FeedbackBanPref
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.norneno.domain.command.GetChatCommand
import com.norneno.presentation.feature.feedback.view.FeedbackView
import com.norneno.presentation.feature.main.activity.MainActivity
import navigation.ScreenFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.norneno.presentation.base.view.inputView.TextInputView
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import com.norneno.presentation.base.bottomDialog.BottomDialog
import ru.NorneNo.EssentukiShawerma.R
import server.addChatMessage
import server.addOperatorReply
import server.saveImage
import testing.AppHost
import testing.ScreenCommands
import java.io.File
import java.util.concurrent.TimeUnit

/** J27-J33: order history and details, reviews, notifications, chat, vacancies and applying, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class HistoryJobsTest {
    private val server get() = AppHost.server
    private lateinit var activity: MainActivity
    private lateinit var host: org.robolectric.android.controller.ActivityController<MainActivity>
    /** The session, or the UUID the app's API client sends (it outlives one test's preferences). */
    private val owner: String
        get() = UserPref.sessionId ?: run {
            // Without a session, the UUID is read by reflection. The API object is a dynamic
            // proxy, and its handler's synthetic this$0 field holds the Retrofit instance. That
            // instance's OkHttp client holds the AuthHeaderInterceptor, whose private uuid field
            // is read.
            val handler = java.lang.reflect.Proxy.getInvocationHandler(app.network.ApiProvider.getApi())
            val retrofit = handler.javaClass.getDeclaredField("this$0").apply { isAccessible = true }.get(handler) as retrofit2.Retrofit
            val headers = (retrofit.callFactory() as okhttp3.OkHttpClient).interceptors().first { it is app.network.AuthHeaderInterceptor }
            headers.javaClass.getDeclaredField("uuid").apply { isAccessible = true }.get(headers) as String
        }

    @Before
    fun launch() {
        val city = AppHost.city
        LocationPref.city = city
        LocationPref.district = city.districts!!.first()
        host = AppHost.launch()
        activity = host.get()
        // Fails within 3 seconds if the regional settings never arrive.
        assertTrue(AppHost.idleUntil(3000) { SettingsPref.regionalSettings != null })
    }

    /** Answers still on their way are dropped with the screens, so none reaches the next test. */
    @org.junit.After
    fun close() {
        // Returns when launch failed before the controller was set.
        if (!::host.isInitialized) return
        com.norneno.presentation.base.navigation.FSResultHandler.flush()
        // The lifecycle calls in Android's order, so the screens go away before the next test.
        host.pause().stop().destroy()
    }

    private fun <T : View> view(id: Int): T? = activity.findViewById(id)

    private fun texts() = AppHost.texts(activity.window.decorView)

    /**
     * Prints the missing text and the screen to stderr when the wait fails, then returns the
     * result unchanged.
     */
    private fun shows(text: String) = AppHost.idleUntil(3000) { texts().any { text in it } }
        .also { if (!it) System.err.println("not shown: $text; screen: ${texts()}") }

    /**
     * Depth first, the first shown TextView whose whole text equals the given text.
     */
    private fun textView(text: String, root: View = activity.window.decorView): TextView? = when (root) {
        is TextView -> root.takeIf { it.text?.toString() == text && it.isShown }
        is android.view.ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { textView(text, root.getChildAt(it)) }
        else -> null
    }

    /**
     * Texts of the latest dialog, even one already closed; empty when there is none.
     */
    private fun dialogTexts() = ShadowDialog.getLatestDialog()?.window?.decorView?.let { AppHost.texts(it) }.orEmpty()

    /** Clicks the shown text, or the nearest of its parents that takes clicks. */
    private fun click(text: String) {
        var view: View? = textView(text)
        // performClick is false for a view without a click listener, so the loop climbs until one
        // handles it; as? View gives null at the root.
        while (view != null && !view.performClick()) view = view.parent as? View
        assertTrue("$text in ${texts()}", view != null)
    }

    private fun open(item: MenuTypeItem) = activity.openMenuItem(item, false)

    /**
     * An order for owner with one line of parameter 10011, 2 at 220 for the total of 440, stored
     * in the server's orders under its id; the date is in seconds.
     */
    private fun order(id: String, status: String) = JsonObject().apply {
        addProperty("id", id)
        addProperty("number", "N$id")
        addProperty("owner", owner)
        addProperty("date", System.currentTimeMillis() / 1000)
        addProperty("status", status)
        addProperty("total", 440.0)
        addProperty("name", "Irina")
        addProperty("phone", "9990001122")
        addProperty("deliveryMethod", "delivery")
        addProperty("street", "Lenina")
        addProperty("house", "5")
        add("cartOrder", JsonArray().apply {
            add(JsonObject().apply {
                addProperty("parameterId", 10011); addProperty("name", "Chicken shawarma"); addProperty("count", 2); addProperty("cost", 220.0)
            })
        })
    }.also { server.orders[id] = it }

    @Test
    fun historyListedRefreshedAndEmptyOpensMenu() {
        open(MenuTypeItem.ORDER_HISTORY)
        assertTrue("no orders: the empty notice", shows(activity.getString(R.string.history_empty_title)))
        order("h1", "new")
        order("h2", "done")
        // The list loaded when the screen opened; after the server changes it is reloaded by hand.
        activity.supportFragmentManager.fragments.filterIsInstance<HistoryListFragment>().first().reloadHistory()
        assertTrue(shows("Order Nh2"))
        assertTrue(texts().any { "Order Nh1" in it })
        // The "done" status is shown as Done.
        assertTrue(texts().contains("Done"))

        server.orders.remove("h1")
        server.orders.remove("h2")
        activity.supportFragmentManager.fragments.filterIsInstance<HistoryListFragment>().first().reloadHistory()
        assertTrue(shows(activity.getString(R.string.history_empty_title)))
        // The empty notice's button, the same string as the basket's, opens the menu.
        click(activity.getString(R.string.basket_empty_button))
        assertTrue(AppHost.idleUntil { activity.supportFragmentManager.fragments.any { it is ui.menu.MenuFragment } })
    }

    @Test
    fun detailsShownCancelledRepeatedAndReviewed() {
        order("d1", "new")
        open(MenuTypeItem.ORDER_HISTORY)
        assertTrue(shows("Order Nd1"))
        // Clicks the whole order title found on the screen.
        click(texts().first { "Order Nd1" in it })
        assertTrue("the details with the order's lines", shows("Chicken shawarma"))

        click(activity.getString(R.string.history_cancel_order))
        // The cancel reaches the server, whose stored order becomes canceled.
        assertTrue(AppHost.idleUntil { server.orders["d1"]!!["status"].asString == "canceled" })
        assertTrue("the fresh state is shown", shows("Status: Canceled"))

        // Repeating puts the order's line, parameter 10011 twice, back into the basket.
        click(activity.getString(R.string.history_repeat_order))
        assertTrue("the order's lines are in the basket", AppHost.idleUntil {
            (activity.application as com.norneno.domain.App).appComponent.basket().items.any { it.parameterId == 10011 && it.count == 2 }
        })
    }

    @Test
    fun reviewsSentWithAndWithoutPhotoAndComplained() {
        order("r1", "done")
        open(MenuTypeItem.REVIEWS)
        assertTrue("seeded reviews", shows("Hot and quick, the sauce is great."))
        // The FeedbackView sits three parents above the list in this layout.
        val feedbackView = view<View>(R.id.feedback_list)!!.parent.parent.parent as FeedbackView

        view<EditText>(R.id.send_feedback_message)!!.setText("Tasty")
        click(activity.getString(R.string.feedback_send))
        assertTrue(AppHost.idleUntil { dialogTexts().contains(activity.getString(R.string.feedback_published_after_checking_moderator)) })

        // A four-byte file; the server must store exactly these bytes.
        val photo = File(activity.cacheDir, "review.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // Attaches the file as the review's picture.
        feedbackView.showImage(photo)
        view<EditText>(R.id.send_feedback_message)!!.setText("With a picture")
        click(activity.getString(R.string.feedback_send))
        assertTrue(AppHost.idleUntil { server.images.values.any { it.contentEquals(byteArrayOf(1, 2, 3, 4)) } })

        // A complaint goes through the sheet's text field and hides the review.
        click(activity.getString(R.string.general_complain))
        // Evaluated anew on each call, since the sheet's view appears only after the click.
        val sheet = { activity.supportFragmentManager.fragments.filterIsInstance<app.feedback.FeedbackFragment>().first()
            .childFragmentManager.fragments.filterIsInstance<BottomDialog>().firstOrNull()?.view }
        assertTrue(AppHost.idleUntil { sheet()?.findViewById<EditText>(R.id.bs_complaint_text) != null })
        sheet()!!.findViewById<EditText>(R.id.bs_complaint_text)!!.setText("Offensive")
        sheet()!!.findViewById<View>(R.id.bs_complaint_button)!!.performClick()
        // The id of the review complained about is stored as banned.
        assertTrue(AppHost.idleUntil { FeedbackBanPref.bannedIds.contains("1") })
        assertFalse(texts().contains("Hot and quick, the sauce is great."))
    }

    @Test
    fun notificationsListed() {
        open(MenuTypeItem.NOTIFICATIONS)
        assertTrue(shows("Two shawarmas for the price of one on Saturday."))
        assertTrue(texts().contains("Welcome"))
    }

    @Test
    fun chatSentPolledAndAnswered() {
        open(MenuTypeItem.CHAT)
        assertTrue(AppHost.idleUntil { view<EditText>(R.id.chat_text_input) != null })
        view<EditText>(R.id.chat_text_input)!!.setText("Where is my order?")
        view<View>(R.id.send_message_button)!!.performClick()
        // The server's chat for owner must hold one message, sent as from CLIENT.
        assertTrue("the message is sent", AppHost.idleUntil(3000) { server.chats[owner]?.size == 1 })
        assertEquals("CLIENT", server.chats[owner]!!.single()["from"].asString)
        assertTrue("and shown once the input is cleared", AppHost.idleUntil(3000) {
            view<EditText>(R.id.chat_text_input)!!.text.isEmpty() && texts().contains("Where is my order?")
        })

        server.addOperatorReply(owner, "On its way")
        // Advances the main looper's clock by 11 seconds, so the chat's timed poll runs without a
        // real wait.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
        assertTrue("the reply comes with the next poll", shows("On its way"))
        assertTrue("the client's message is read", shows("read"))
    }

    @Test
    fun chatMergedWithItsCacheInIdOrder() {
        // Three operator messages on the server, m0 to m2.
        repeat(3) { server.addChatMessage(owner, "OPERATOR", "m$it", null) }
        val ids = server.chats[owner]!!.map { it["id"].asLong }
        // The cache holds the first and last, out of order; the page from the server overlaps both.
        ChatPref.updateMessages(listOf(Message(ids[2], ChatUser.OPERATOR, "m2"), Message(ids[0], ChatUser.OPERATOR, "m0")))
        open(MenuTypeItem.CHAT)
        assertTrue(AppHost.idleUntil(3000) { ChatPref.getListMessages().size == 3 })
        // After the merge the cache holds all three once each, in the server's id order.
        assertEquals(ids, ChatPref.getListMessages().map { it.id })
        // The screen shows them in that order too.
        assertTrue(AppHost.idleUntil { texts().filter { it in setOf("m0", "m1", "m2") } == listOf("m0", "m1", "m2") })
    }

    @Test
    fun chatPollEndsWithItsView() {
        open(MenuTypeItem.CHAT)
        assertTrue(AppHost.idleUntil { view<EditText>(R.id.chat_text_input) != null })
        // Three seconds pass with the first view, so its polling has begun.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        // The view is made anew, as the navigator does when the chat is left for another screen and gone back to.
        val chat = activity.currentFragment as app.chat.ChatFragment
        // Detach and attach with commitNow destroy the view and make a new one at once.
        activity.supportFragmentManager.beginTransaction().detach(chat).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(chat).commitNow()
        // Records the commands the chat runs from here on.
        val commands = ScreenCommands(chat)
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS)
        // Nine seconds later a poll still running from the old view would raise this count above
        // one.
        assertEquals("only the new view's first poll", 1, commands.run.count { it is GetChatCommand })
    }

    /** J36: a picture in the chat opens the full-screen viewer, and a tap closes it. */
    @Test
    fun chatPictureOpensFullScreen() {
        // A 4 × 4 bitmap compressed as JPEG at quality 90, stored on the server and sent as an
        // operator message without text.
        val jpeg = java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        server.addChatMessage(owner, "OPERATOR", null, server.saveImage(jpeg))
        open(MenuTypeItem.CHAT)
        // Depth first, the first shown WebImageView.
        fun picture(root: View = activity.window.decorView): View? = when {
            root is com.norneno.presentation.base.view.WebImageView && root.isShown -> root
            root is android.view.ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { picture(root.getChildAt(it)) }
            else -> null
        }
        assertTrue(AppHost.idleUntil(3000) { picture() != null })
        picture()!!.performClick()
        // The viewer is looked up by its tag on each call and is null once it has closed.
        val viewer = { activity.supportFragmentManager.findFragmentByTag(ui.dialog.ImageFullScreenDialog.getTag()) as? ui.dialog.ImageFullScreenDialog }
        assertTrue(AppHost.idleUntil { viewer()?.dialog?.isShowing == true })
        val photo = viewer()!!.requireView().findViewById<View>(R.id.fragment_image_view)
        val time = android.os.SystemClock.uptimeMillis()
        // Down and up at the same point, 50 ms apart, make a tap.
        photo.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        photo.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 50, android.view.MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertTrue("closed by the tap", AppHost.idleUntil { viewer() == null })
    }

    @Test
    fun vacanciesListedWithDetails() {
        open(MenuTypeItem.VACANCIES)
        assertTrue(shows("Courier"))
        // Clicking the vacancy opens its details.
        click("Cook")
        assertTrue(shows("Shifts 2/2, meals, uniform"))
    }

    /** The vacancy's application form. */
    private fun applicationForm() {
        val gson = app.network.ApiProvider.createGson()
        // The country and phone formats come from the server's state; the form's phone check
        // depends on them.
        LocationPref.country = gson.fromJson(server.countries()[0], com.norneno.data.dto.locations.Country::class.java)
        LocationPref.phoneFormats = gson.fromJson(server.state["phoneFormats"], Array<com.norneno.data.dto.locations.PhoneFormat>::class.java).toList()
        // Goes straight to vacancy "1" without passing through the list.
        Router.getInstance().navigateTo(ScreenFactory.vacancyDetails("1"), false)
        assertTrue(shows("Cook"))
        click(activity.getString(R.string.vacancy_apply))
        assertTrue(AppHost.idleUntil { view<View>(R.id.newCandidateButton)?.isShown == true })
    }

    /** The application form, its photo picked from the gallery (the media store resolves the picked address). */
    private fun applicationWithPhoto() {
        applicationForm()
        view<View>(R.id.newCandidateButton)!!.performClick()
        // Sending without a photo is refused with the avatar error.
        assertTrue("no photo is refused", AppHost.idleUntil { dialogTexts().contains(activity.getString(R.string.new_candidate_error_avatar)) })
        ShadowDialog.getLatestDialog().dismiss()

        val photo = File(activity.cacheDir, "candidate.jpg").apply { writeBytes(byteArrayOf(5, 6, 7)) }
        // Registers Photos under the authority photos.test, so the picked content address
        // resolves.
        Robolectric.setupContentProvider(Photos::class.java, "photos.test")
        // Granted up front, so the gallery opens without a permission request.
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        view<View>(R.id.newCandidateAvatar)!!.performClick()
        AppHost.clickDialogButton(activity.getString(R.string.open_galery))
        AppHost.idleUntil(300) { false }
        // Drains the activities started for a result until the ACTION_PICK one; first throws if
        // none was started.
        val pick = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.intent.action == android.content.Intent.ACTION_PICK }
        // The result points at photos.test with the file's path as a query parameter, which Photos
        // hands back as the image's data path.
        shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
            android.content.Intent().setData(android.net.Uri.parse("content://photos.test/1?path=${photo.path}")))
        assertTrue(AppHost.idleUntil { view<View>(R.id.newCandidateImage)?.isShown == true })
    }

    @Test
    fun galleryRefusedOffersTheSettings() {
        applicationForm()
        view<View>(R.id.newCandidateAvatar)!!.performClick()
        AppHost.clickDialogButton(activity.getString(R.string.open_galery))
        // Answers the gallery's permission request with every permission denied.
        val request = shadowOf(activity).lastRequestedPermission
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertTrue(AppHost.idleUntil { dialogTexts().contains(activity.getString(R.string.permission_read_external_storage_gallery_settings)) })
    }

    /** The form's rows: name, phone, birthday, gender, education, email, message. */
    private fun rows(root: View = view(R.id.newCandidateFields)!!): List<EditText> = when (root) {
        is TextInputView -> listOf(root.editView)
        is android.view.ViewGroup -> (0 until root.childCount).flatMap { rows(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** Types the name, phone and email, and picks the birthday, gender and education in their dialogs. */
    private fun fill(phone: String, email: String) {
        // rows[2] opens a date dialog confirmed with general_good, and rows[3] and rows[4] open
        // bottom pickers confirmed with their Done button as they are.
        val rows = rows()
        rows[0].setText("Irina")
        rows[1].setText(phone)
        rows[2].performClick()
        AppHost.clickDialogButton(activity.getString(R.string.general_good))
        for (row in listOf(rows[3], rows[4])) {
            row.performClick()
            // Looks in the last BottomDialog on each call, since the picker opens after the click.
            val done = { activity.supportFragmentManager.fragments.filterIsInstance<BottomDialog>().lastOrNull()?.view?.findViewById<View>(R.id.bottomPickerDone) }
            assertTrue(AppHost.idleUntil { done() != null })
            done()!!.performClick()
            // A plain 300 ms wait for the picker to close.
            AppHost.idleUntil(300) { false }
        }
        rows[5].setText(email)
    }

    private fun refused(error: String): Boolean {
        view<View>(R.id.newCandidateButton)!!.performClick()
        // Dismisses the latest dialog whatever the result, so the next check starts without one.
        return AppHost.idleUntil { dialogTexts().contains(error) }.also { ShadowDialog.getLatestDialog()?.dismiss() }
    }

    @Test
    fun applicationCheckedAndSent() {
        applicationWithPhoto()
        fill("+79990001122", "irina@example.org")
        // Clicks the newCandidateTelegram view; the server then receives telegram as the string
        // true.
        view<View>(R.id.newCandidateTelegram)!!.performClick()
        val before = server.candidates.size
        view<View>(R.id.newCandidateButton)!!.performClick()
        // The form counts as sent when the server's candidate list grows.
        assertTrue(AppHost.idleUntil(3000) { server.candidates.size > before })
        val sent = server.candidates.last()
        assertEquals("Irina", sent["name"])
        assertEquals("true", sent["telegram"])
        // Only checks that a birthday was sent, not its format.
        assertTrue(sent["birthday"]!!.isNotEmpty())
        assertTrue(AppHost.idleUntil { dialogTexts().contains(activity.getString(R.string.new_candidate_send)) })
    }

    @Test
    fun applicationFormChecks() {
        applicationWithPhoto()
        val before = server.candidates.size
        // The empty name is refused first, with the required-field text formatted with the name
        // field's title.
        assertTrue("an empty name", refused(activity.getString(R.string.error_required_field).format(activity.getString(R.string.field_candidate_name))))
        // A phone too short for the country's formats, and no email.
        fill("+7999", "")
        assertTrue("a phone off the country's format", refused(activity.getString(R.string.error_phone_format)))
        rows()[1].setText("+79990001122")
        // An address with nothing after the @.
        rows()[5].setText("irina@")
        assertTrue(refused(activity.getString(R.string.error_email)))
        // None of the refused forms reached the server.
        assertEquals(before, server.candidates.size)
    }
}

/** The media store as the gallery's answer reaches it: the picked address's path parameter is the picture's file. */
class Photos : android.content.ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores the projection and selection and returns one row whose DATA column is the address's
     * path parameter.
     */
    override fun query(uri: android.net.Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        android.database.MatrixCursor(arrayOf(android.provider.MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(uri.getQueryParameter("path"))) }
    override fun getType(uri: android.net.Uri) = "image/jpeg"
    /**
     * The write operations do nothing; the test only reads.
     */
    override fun insert(uri: android.net.Uri, values: android.content.ContentValues?) = null
    override fun delete(uri: android.net.Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: android.net.Uri, values: android.content.ContentValues?, selection: String?, args: Array<String>?) = 0
}
