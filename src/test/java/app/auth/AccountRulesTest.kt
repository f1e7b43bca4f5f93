/*
 * Robolectric tests of the code screen's Telegram polling and of the developer settings form, with
 * the same MainActivity setup and server maps as the account tests. telegramRequest walks the
 * login screen to the code screen and returns the id of the one request it made. The tests advance
 * the main looper clock with waitSeconds, then watch UserPref.sessionId, the server's requests map
 * and ScreenCommands to see whether polls keep running, stop or double up. The developer test
 * checks which field combinations get saved.
 */
package app.auth

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.bottomdialog.Router
import app.ui.base.BaseFragment
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.norneno.presentation.base.view.inputView.TextInputView
import com.norneno.presentation.base.view.titlelist.TitleListView
import navigation.ScreenFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.NorneNo.EssentukiShawerma.R
import testing.AppHost
import testing.ScreenCommands
import java.net.URL
import java.time.Duration

/** The code screen's state per server answer and when its polling stops; when developer settings are saved. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest : AccountScreens() {
    private fun waitSeconds(seconds: Long) {
        // Advances the paused main looper clock, running posts due in that span, then idles 500 ms
        // more so answers from other threads land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        AppHost.idleUntil(500) { false }
    }

    /** Telegram sign-in up to the code screen in TELEGRAM state, the link opened: polling runs. */
    private fun telegramRequest(): String {
        // A snapshot of the ids before, so the difference at the end is just this request;
        // single() fails on none or several.
        val before = server.accounts.requests.keys.toSet()
        Router.getInstance().navigateTo(ScreenFactory.loginScreen())
        shown(R.id.telegram_button)
        // The first press asks for a captcha; the second, with the captcha filled in, opens the
        // code screen.
        click(R.id.telegram_button)
        assertTrue(shown(R.id.loginCaptchaText))
        val uuid = SettingsPref.applicationUUID!!
        URL("${server.baseUrl}captcha/?section=$uuid").readBytes()
        view<EditText>(R.id.loginCaptchaText)!!.setText(server.accounts.captchas[uuid])
        click(R.id.telegram_button)
        assertTrue(shown(R.id.authCodeAction))
        assertEquals(activity.getString(R.string.auth_telegram_title), view<TextView>(R.id.authCodeTitle)!!.text.toString())
        assertTrue("the code field is for the PIN state only", view<View>(R.id.authCodeInput)!!.visibility != View.VISIBLE)
        click(R.id.authCodeAction)
        return (server.accounts.requests.keys - before).single()
    }

    @Test
    fun telegramPollsUntilConfirmedThenStops() {
        val request = telegramRequest()
        // After 3 s of polling there is still no session and the request remains on the server.
        waitSeconds(3)
        assertNull("still waiting for the bot", UserPref.sessionId)
        assertTrue(server.accounts.requests.containsKey(request))

        // %2B is the URL encoding of +, so the request is confirmed for +79990000001.
        URL("${server.baseUrl}auth/confirm?requestId=$request&phone=%2B79990000001").readBytes()
        waitSeconds(3)
        assertTrue(until { UserPref.sessionId != null })
        assertEquals("+79990000001", server.accounts.sessions[UserPref.sessionId])
    }

    @Test
    fun pollingStopsOnError() {
        val request = telegramRequest()
        // With the request gone, the next poll gets an error.
        server.accounts.requests.remove(request)
        waitSeconds(3)
        // The answer was an error: no further polls, even once the request would succeed.
        server.accounts.requests[request] = "+79990000001"
        waitSeconds(10)
        assertNull(UserPref.sessionId)
        // The entry is unchanged and there is no session, so no poll ran after the error.
        assertEquals("+79990000001", server.accounts.requests[request])
        // Takes the entry back out of the server's state.
        server.accounts.requests.remove(request)
    }

    @Test
    fun pollOnItsWayNotRepeatedWhenTheScreenReturns() {
        telegramRequest()
        // With hold set, the test counts commands.run as the polls sent and keeps their answers
        // back until release.
        val commands = ScreenCommands(activity.currentFragment as BaseFragment).apply { hold = true }
        waitSeconds(3)
        assertEquals("the poll is on its way", 1, commands.run.size)
        // The user looks into Telegram and comes back before the answer.
        host.pause().stop()
        host.restart().resume()
        waitSeconds(2)
        assertEquals("no second poll beside it", 1, commands.run.size)
        commands.release()
        // A real-time wait lets the released answer arrive before the looper runs it.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        waitSeconds(3)
        assertEquals("its answer schedules the next", 2, commands.run.size)
    }

    /**
     * Takes the child at the index of the first key with this model name, so the child order must
     * follow the map's key order.
     */
    private fun developerRow(list: TitleListView, name: TextDataModelName) =
        list.getChildAt(list.views.keys.indexOfFirst { it.modelName == name })
            .findViewById<TextInputView>(R.id.title_list_item_text).editView

    @Test
    fun developerSettingsSavedOnlyWithZoneAndNumericChain() {
        Router.getInstance().navigateTo(ScreenFactory.aboutAppScreen())
        assertTrue(shown(R.id.aboutAppVersion))
        // Five taps on the version reveal the developer form.
        repeat(5) { click(R.id.aboutAppVersion) }
        assertTrue(shown(R.id.developerContainer))
        val list = view<TitleListView>(R.id.developerContainer)!!
        // The saved values before any change, to compare against.
        val zone = LocationPref.settingsZone
        val chain = LocationPref.getChainId(true)

        // An empty zone: this save must be refused.
        developerRow(list, TextDataModelName.DEVELOPER_SETTINGS_ID_COUNTRY).setText("")
        click(R.id.developerChangeSettings)
        developerRow(list, TextDataModelName.DEVELOPER_SETTINGS_ID_COUNTRY).setText("kz")
        // A zone, but a chain that is not a number: also refused.
        developerRow(list, TextDataModelName.DEVELOPER_SETTINGS_ID_CHAIN).setText("seven")
        click(R.id.developerChangeSettings)
        assertEquals("no zone or no numeric chain: nothing saved", zone, LocationPref.settingsZone)
        assertEquals(chain, LocationPref.getChainId(true))

        developerRow(list, TextDataModelName.DEVELOPER_SETTINGS_ID_CHAIN).setText("7")
        click(R.id.developerChangeSettings)
        assertEquals("kz", LocationPref.settingsZone)
        // A numeric chain is stored as the number 7.
        assertEquals(7, LocationPref.getChainId(true))
        // Ensures the test did not start with kz already saved.
        assertNotEquals(zone, LocationPref.settingsZone)
    }
}
