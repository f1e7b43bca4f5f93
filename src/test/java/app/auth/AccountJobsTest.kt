/*
 * Robolectric tests that drive MainActivity through the account screens against the local server
 * from AppHost. They cover sign-in with captcha and code, profile edits, data download, sign-out,
 * data deletion, paged bonus history, the client card and the about screens. Each test either
 * signs in through the screens or plants a session with signedIn. The assertions read both views
 * and the server's account maps, so they check what reached the server as well as what is shown.
 */
package app.auth

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.bottomdialog.Router
import app.ui.loadmore.BaseListAdapter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.UserPref
import navigation.ScreenFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.NorneNo.EssentukiShawerma.R
import testing.AppHost
import java.net.URL
import java.util.UUID

/** J23-J26, J34: sign-in, profile, bonuses, client card and about, from MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : AccountScreens() {
    /**
     * Every text under the window's decor view, as AppHost.texts collects it.
     */
    private fun texts() = AppHost.texts(activity.window.decorView)

    /** A client of the stand-in, signed in on this app as a finished sign-in leaves it. */
    private fun signedIn(phone: String, name: String): String {
        // putIfAbsent keeps a client the server already has, with its own name and bonuses.
        server.accounts.clients.putIfAbsent(phone, JsonObject().apply {
            addProperty("phone", phone)
            addProperty("name", name)
            // For +79990000002 the card code is 480090000002.
            addProperty("cardCode", "4800" + phone.takeLast(8))
            add("bonuses", JsonArray())
        })
        // A random session id, mapped to the phone on the server and saved locally.
        return UUID.randomUUID().toString().also {
            server.accounts.sessions[it] = phone
            UserPref.saveSessionId(it)
        }
    }

    @Test
    fun signInWithCaptchaAndCode() {
        val phone = "+79990000001"
        activity.openMenuItem(MenuTypeItem.PROFILE, false)
        assertTrue(shown(R.id.loginPhone))
        type(R.id.loginPhone, phone)
        // The first press without a captcha gets a captcha request back.
        click(R.id.loginButton)
        assertTrue("the server asks for a captcha", shown(R.id.loginCaptchaText))

        // The picture the captcha view loads; its text is what the user reads off it.
        val uuid = SettingsPref.applicationUUID!!
        URL("${server.baseUrl}captcha/?section=$uuid").readBytes()
        // The typed captcha is the server's own text for this app UUID.
        type(R.id.loginCaptchaText, server.accounts.captchas[uuid])
        click(R.id.loginButton)
        assertTrue("the code screen opens", shown(R.id.authCodeInput))

        val code = server.accounts.codes[phone]!!
        // Raises the last digit modulo 10, so 1239 becomes 1230: always exactly one digit wrong.
        type(R.id.authCodeInput, code.dropLast(1) + ((code.last() - '0' + 1) % 10))
        click(R.id.authCodeAction)
        // A condition that never holds idles for the full 800 ms, so a late answer has time to
        // land before the checks.
        AppHost.idleUntil(800) { false }
        assertNull("a wrong code is refused", UserPref.sessionId)
        assertTrue(view<View>(R.id.authCodeInput)!!.isShown)

        type(R.id.authCodeInput, code)
        click(R.id.authCodeAction)
        assertTrue(until { UserPref.sessionId != null })
        assertEquals(phone, server.accounts.sessions[UserPref.sessionId])

        // The session goes with the next requests: the profile loads.
        activity.openMenuItem(MenuTypeItem.PROFILE, false)
        // The name comes from the server's client for this phone.
        assertTrue(until { view<EditText>(R.id.userName)?.text?.toString() == "Irina" })
    }

    @Test
    fun profileUpdatedDataSentAndSignedOut() {
        val phone = "+79990000002"
        val session = signedIn(phone, "Anna")
        activity.openMenuItem(MenuTypeItem.PROFILE, false)
        assertTrue(until { view<EditText>(R.id.userName)?.text?.toString() == "Anna" })

        type(R.id.userName, "Anna K")
        type(R.id.userBirthday, "1995-02-03")
        // Checks the radio button directly rather than by a click.
        view<android.widget.RadioGroup>(R.id.userGender)!!.check(R.id.userFemale)
        click(R.id.userSave)
        val client = server.accounts.clients[phone]!!
        assertTrue(until { client["name"].asString == "Anna K" })
        // The gender travels as the enum's name.
        assertEquals("FEMALE", client["gender"].asString)

        type(R.id.userBirthday, "1996-02-03")
        click(R.id.userSave)
        // Waits the full time so a second save has reached the server before the date is checked.
        AppHost.idleUntil(800) { false }
        assertEquals("a set birthday stays", "1995-02-03", client["dateOfBirth"].asString)

        type(R.id.userEmail, "anna@example.com")
        click(R.id.userDownload)
        // The trimmed email from the field is what the server records.
        assertTrue(until { "anna@example.com" in server.accounts.sentData })

        click(R.id.userSignOut)
        assertTrue(until { UserPref.sessionId == null })
        // Sign-out ends the session on the server as well as locally.
        assertFalse(server.accounts.sessions.containsKey(session))
    }

    @Test
    fun personalDataDeleted() {
        val phone = "+79990000003"
        signedIn(phone, "Oleg")
        activity.openMenuItem(MenuTypeItem.PROFILE, false)
        assertTrue(until { view<EditText>(R.id.userName)?.text?.toString() == "Oleg" })
        click(R.id.userDelete)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(until { UserPref.sessionId == null })
        // Deletion removes the client on the server and ends the local session.
        assertFalse(server.accounts.clients.containsKey(phone))
    }

    /** The bonus history of the client signed in, its first page loaded. */
    private fun bonusList(name: String): RecyclerView {
        activity.openMenuItem(MenuTypeItem.PROFILE, false)
        assertTrue(until { view<EditText>(R.id.userName)?.text?.toString() == name })
        click(R.id.userBonuses)
        assertTrue(shown(R.id.bonusesList))
        val list = view<RecyclerView>(R.id.bonusesList)!!
        // A page holds 20 entries.
        assertTrue("the first page", until { (list.adapter as BaseListAdapter).items.size == 20 })
        return list
    }

    @Test
    fun bonusHistoryPagedAndClientCardDrawn() {
        signedIn("+79990000001", "Irina")
        val list = bonusList("Irina")
        val adapter = list.adapter as BaseListAdapter
        list.scrollToPosition(adapter.itemCount - 1)
        // Scrolling to the last row loads the next page, bringing the count to 25.
        assertTrue("the next page when scrolled to the end", until { adapter.items.size == 25 })
        assertTrue(texts().any { it.contains("Balance") })

        // Back returns to the profile, where the card row is.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shown(R.id.userCard))
        click(R.id.userCard)
        // The card image is drawn once the card screen has loaded.
        assertTrue(until { view<ImageView>(R.id.code_image)?.drawable != null })
    }

    @Test
    fun fullNextBonusPageFollowsTheFirst() {
        val phone = "+79990000004"
        signedIn(phone, "Olga")
        val bonuses = server.accounts.clients[phone]!!["bonuses"].asJsonArray
        // 45 entries, more than two pages of 20, so the second page comes back full.
        for (n in 45 downTo 1) bonuses.add(JsonObject().apply {
            addProperty("id", "o$n"); addProperty("type", "ORDER"); addProperty("amount", n)
            addProperty("date", "2026-10-01"); addProperty("description", "Order #$n")
        })
        val list = bonusList("Olga")
        val adapter = list.adapter as BaseListAdapter
        // Stays -1 until an insert is seen.
        var insertedFrom = -1
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { insertedFrom = positionStart }
        })
        list.scrollToPosition(adapter.itemCount - 1)
        assertTrue(until { adapter.items.size == 40 })
        // With items at 0 to 19, the loader row sat at 20.
        assertEquals("the next page goes in where the loader row was", 20, insertedFrom)
    }

    @Test
    fun aboutLeftWhileItsAddressesWait() {
        LocationPref.city = AppHost.city
        Router.getInstance().navigateTo(ScreenFactory.aboutScreen())
        // The pickup addresses are shown 300 ms after the rest, from each answer.
        assertTrue(until { "Essentuki Shawarma" in texts() })
        click(R.id.aboutReload)
        // A real-time wait lets the server's answers arrive from other threads; idle then runs
        // what they posted.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        // Leaves the screen while its delayed address posts are still pending.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // Neither post may reach the view gone.
        AppHost.idleUntil(500) { false }
        // Passes only if no late post brought the about screen back or failed on the view gone.
        assertTrue(activity.currentFragment !is app.about.fragment.AboutFragment)
    }

    @Test
    fun aboutCompanyAndDocuments() {
        val city = AppHost.city
        LocationPref.city = city
        Router.getInstance().navigateTo(ScreenFactory.aboutScreen())
        assertTrue(until { "Essentuki Shawarma" in texts() })
        // Working hours are shown.
        assertTrue(texts().any { it.startsWith("Mon: 09:00") })
        val pickup = city.pickupAddresses!![0].address
        // The first pickup address of the city ends one of the rows.
        assertTrue("pickup addresses of the city", until { texts().any { it.endsWith(pickup) } })
        click(R.id.aboutApp)
        assertTrue(until { "Privacy policy" in texts() })
        // The app screen shows the policy row and the version.
        assertTrue(view<TextView>(R.id.aboutAppVersion)!!.isShown)
    }
}
