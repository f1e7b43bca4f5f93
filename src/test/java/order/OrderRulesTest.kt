/*
 * Checks the order-time rules of the app's managers under Robolectric: work hours, when a
 * pre-order is required, which pre-order times are accepted, and how a payment transaction check
 * is retried. deliverTo writes a city, a district and the regional pre-order settings into the
 * shared LocationPref and SettingsPref, so each test calls it before it asks WorkManager or
 * PreOrderScheduler, and each call replaces the state of the one before. Pre-order times go
 * through check, which shows the scheduler's dialog in a themed activity and reads its text back.
 * Payment tests pass Checks, a controller that answers transaction checks from a queue, and
 * advance the main looper's clock to drive the retries.
 */
package order

import android.app.Dialog
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import app.bottomdialog.ResourceUtils
import app.preorder.PreOrderScheduler
import com.norneno.data.dto.delivery.TimePeriod
import com.norneno.data.dto.delivery.WorkTime
import com.norneno.data.dto.locations.City
import com.norneno.data.dto.locations.District
import com.norneno.data.dto.payment.D3S
import com.norneno.data.dto.pickup.PickupAddress
import com.norneno.data.dto.settings.PreOrderSettings
import com.norneno.data.dto.settings.RegionalSettings
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.ws.response.SendWebOrderResponse
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.command.BaseCommand
import com.norneno.domain.command.CheckTransactionCommand
import com.norneno.domain.controller.IController
import com.norneno.domain.managers.DeliveryManager
import com.norneno.domain.managers.WorkManager
import com.norneno.domain.useCase.PayUseCase
import com.norneno.domain.utility.CalendarUtils
import com.norneno.domain.utility.NorneNoCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.NorneNo.EssentukiShawerma.R
import testing.AppHost
import java.time.Duration
import java.util.Calendar

/** Work hours, pre-order rules (required or not, lead time, range, day hours) and payment checks. */
@RunWith(RobolectricTestRunner::class)
class OrderRulesTest {
    /**
     * One 00:00–24:00 period on each of the seven days, so delivery is open at any hour.
     */
    private val allDay = List(7) { listOf(TimePeriod("00:00", "24:00")) }

    /**
     * The expected messages below depend on these settings: a lead time of at least 60 minutes and
     * at most 3 days ahead.
     */
    private fun deliverTo(days: List<List<TimePeriod>>, mode: String = "only_work") {
        val district = District(101, "Center", WorkTime(days))
        LocationPref.city = City(10, "Essentuki", districts = listOf(district))
        LocationPref.district = district
        SettingsPref.regionalSettings = RegionalSettings(
            PreOrderSettings(enable = true, mode = mode, minimumTimeDelivery = 60, maximumDaysDelivery = 3)
        )
    }

    /**
     * Today moved by daysAhead days with the hour and minute set and the seconds left as now; for
     * example, at(1, 23) is tomorrow at 23:00.
     */
    private fun at(daysAhead: Int, hour: Int, minute: Int = 0) = NorneNoCalendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, daysAhead)
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
    }

    private fun inMinutes(minutes: Int) = NorneNoCalendar.getInstance().apply { add(Calendar.MINUTE, minutes) }

    @Test
    fun workHoursIncludeNightPeriodsAndDaysOff() {
        // The assertions below need index 0 of days to be the weekday of this calendar.
        val monday = NorneNoCalendar.getInstance().apply { set(Calendar.DAY_OF_WEEK, Calendar.MONDAY) }
        // Only index 0 has a period, and it runs from 18:00 past midnight to 02:00.
        val days = List(7) { if (it == 0) listOf(TimePeriod("18:00", "02:00")) else emptyList() }
        val time = WorkTime(days)
        // Works on a clone, so monday stays the same for every call.
        fun on(dayOffset: Int, hour: Int, minute: Int = 0) = (monday.clone() as Calendar).apply {
            add(Calendar.DAY_OF_YEAR, dayOffset); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
        }
        assertTrue(DeliveryManager.isWork(time, on(0, 19), false))
        assertFalse(DeliveryManager.isWork(time, on(0, 17, 59), false))
        // Tuesday at 01:30 still counts as open, because Monday's night period runs into the next
        // day.
        assertTrue(DeliveryManager.isWork(time, on(1, 1, 30), false))
        // The 02:00 end counts as open only when the last argument is true (next line).
        assertFalse(DeliveryManager.isWork(time, on(1, 2), false))
        assertTrue(DeliveryManager.isWork(time, on(1, 2), true))
        // Tuesday at 19:00 is closed: Tuesday has no period of its own.
        assertFalse(DeliveryManager.isWork(time, on(1, 19), false))
        // No work time at all is expected to count as open.
        assertTrue(DeliveryManager.isWork(null, on(3, 4), false))
        assertTrue(DeliveryManager.getGluedTimePeriod(time, on(1, 12)).isDayOff)
        assertTrue(DeliveryManager.getGluedTimePeriod(WorkTime(allDay), on(1, 12)).isAllDay)
    }

    @Test
    fun preOrderIsRequiredByModeAndOpening() {
        val closed = List(7) { emptyList<TimePeriod>() }
        deliverTo(allDay, "only_work")
        assertTrue(WorkManager.isDeliveryOpen())
        // only_work with delivery open: no pre-order needed. always: required even while open.
        assertFalse(WorkManager.isPreOrderRequired())
        deliverTo(allDay, "always")
        assertTrue(WorkManager.isPreOrderRequired())
        // only_work while closed: closed, no pre-order required, and not working.
        deliverTo(closed, "only_work")
        assertFalse(WorkManager.isDeliveryOpen())
        assertFalse(WorkManager.isPreOrderRequired())
        assertFalse(WorkManager.isWorking(false))
        // any_time while closed: a pre-order is required and the shop counts as working.
        deliverTo(closed, "any_time")
        assertTrue(WorkManager.isPreOrderRequired())
        assertTrue(WorkManager.isWorking(false))
    }

    /** The message the scheduler shows for this time, or null when the time is taken. */
    private fun check(calendar: Calendar, scheduler: PreOrderScheduler = PreOrderScheduler()): String? {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before create, so the dialog is inflated with the app's attributes.
        controller.get().setTheme(R.style.AppTheme_Light)
        val activity = controller.create().get()
        // Kept so that a dialog from an earlier call is not taken for this one.
        val before = ShadowDialog.getLatestDialog()
        val valid = scheduler.validateWithToast(calendar, activity)
        // Idles the main looper, so a dialog that was posted is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it !== before }
        // An invalid time that shows no new dialog makes dialog!! throw, which fails the test.
        return if (valid) null else AppHost.texts(dialog!!.window!!.decorView).joinToString(" ")
    }

    @Test
    fun preOrderTimeMustBeAheadWithinRangeAndHours() {
        deliverTo(allDay)
        // With the settings from deliverTo: -10 min has passed, 30 min is under the 60-min lead, 5
        // days is over the 3-day limit, and 120 min is accepted.
        assertTrue(check(inMinutes(-10))!!.contains("already passed"))
        assertTrue(check(inMinutes(30))!!.contains("at least 60 minutes"))
        assertTrue(check(at(5, 12))!!.contains("at most 3 days"))
        assertEquals(null, check(inMinutes(120)))

        // The index comes from CalendarUtils, so it matches the numbering the scheduler uses.
        val tomorrow = CalendarUtils.dayIndex(at(1, 12))
        deliverTo(List(7) { if (it == tomorrow) listOf(TimePeriod("10:00", "22:00")) else allDay[it] })
        assertEquals(null, check(at(1, 12)))
        // At 23:00 the time falls outside tomorrow's 10:00–22:00, and the message names those
        // hours.
        assertTrue(check(at(1, 23))!!.contains("10:00–22:00"))
        deliverTo(List(7) { if (it == tomorrow) emptyList() else allDay[it] })
        assertTrue(check(at(1, 12))!!.contains("no delivery on this day"))

        // A scheduler made for delivery keeps the delivery lead time after pickup is chosen.
        deliverTo(allDay)
        val delivery = PreOrderScheduler()
        LocationPref.pickup = PickupAddress(1, "Centre")
        assertTrue(check(inMinutes(30), delivery)!!.contains("at least 60 minutes"))
    }

    /** Answers each transaction check from the list, then "not paid". */
    private class Checks(vararg paid: Boolean) : IController {
        /**
         * A queue of answers; once it is empty, removeFirstOrNull gives null and every further
         * check fails.
         */
        val answers = paid.toMutableList()
        var asked = 0

        @Suppress("UNCHECKED_CAST")
        override fun <T> execute(command: BaseCommand<T>, callback: BaseLoadCallback<T>, loadCache: Boolean) {
            // Any other command fails the test here.
            assertTrue(command is CheckTransactionCommand)
            asked++
            callback.start()
            // The unchecked cast assumes T is SendWebOrderResponse for a transaction check.
            if (answers.removeFirstOrNull() == true) callback.success(SendWebOrderResponse() as T)
            else callback.error(RuntimeException("not paid"))
        }

        override fun clearCache(userData: Boolean, otherData: Boolean) {}
        override fun resetAllSettings(clearUser: Boolean) {}
        override fun detach() {}
    }

    private class Result : PayUseCase.Listener {
        val results = mutableListOf<Boolean>()
        /**
         * Holds the latest of showProgress and hideProgress, so false at the end means progress
         * was hidden.
         */
        var progress = false
        override fun showProgress() { progress = true }
        override fun hideProgress() { progress = false }
        override fun d3s(d3s: D3S) {}
        override fun result(success: Boolean) { results += success }
        override fun resultGP(success: Boolean, orderId: String) {}
        override fun recheck() {}
    }

    @Test
    fun transactionCheckRetriesThreeTimesFiveSecondsApart() {
        deliverTo(allDay)
        val checks = Checks()
        val listener = Result()
        PayUseCase(checks).checkTransactionStatus("key", "7", listener)
        // The first check runs at once.
        assertEquals(1, checks.asked)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // After 4 s there is still no retry; after three more 5 s steps (19 s in all), 1 check
        // plus 3 retries gives 4, followed by a single false result.
        assertEquals(1, checks.asked)
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) }
        assertEquals(4, checks.asked)
        assertEquals(listOf(false), listener.results)
        assertFalse(listener.progress)

        // The first answer is not paid and the retry 5 s later is paid, so 2 checks and one true
        // result.
        val paidLater = Checks(false, true)
        val second = Result()
        PayUseCase(paidLater).checkTransactionStatus("key", "7", second)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(2, paidLater.asked)
        assertEquals(listOf(true), second.results)
        assertFalse(second.progress)
    }

    @Test
    fun detachedCheckStopsRetrying() {
        val checks = Checks()
        val use = PayUseCase(checks)
        use.checkTransactionStatus("key", "7", Result())
        // Detached before the first retry, so 30 s later there is still only the first check.
        use.detach("key")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(1, checks.asked)

        // Detached while the failure dialog is open: its check-again button does nothing.
        AppHost.launch()
        use.checkTransactionStatus("key", "7", Result())
        // The same Checks goes on counting: 1 from before, plus 1 check and 3 retries, gives 5.
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) }
        use.detach("key")
        AppHost.clickDialogButton(ResourceUtils.getString(R.string.payment_check_transaction_again))
        // Still 5, so the click after detach sent no check.
        assertEquals(5, checks.asked)
    }
}
