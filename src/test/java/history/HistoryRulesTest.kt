/*
 * Robolectric tests that build order, permission and chat objects directly and check what the
 * history-related helpers make of them. The helpers covered are order status parsing and timers,
 * the titled sections of an order's details screen, the permission-list checks used by the picture
 * picker, and the rows the chat adapter adds between messages. The tests share no state except the
 * application context and the server started once in the class hook before any test runs.
 */
package history

import app.chat.adapter.ChatAdapter
import app.ui.orderdetails.OrderDetailsMapper
import com.norneno.data.dto.PersonalFields
import com.norneno.data.dto.chat.ChatUser
import com.norneno.data.dto.chat.Message
import com.norneno.data.dto.history.Order
import com.norneno.data.dto.history.OrderStatus
import com.norneno.domain.managers.StatusOrderManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import permissions.PermissionStatus
import permissionstatus.isAllGranted
import permissionstatus.isDeniedWithoutRationale
import permissionstatus.isPermanentlyDenied
import permissionstatus.shouldShowRationale
import java.util.Date

/** Order status mapping, details sections, the picture picker's permission branches and chat rows. */
@RunWith(RobolectricTestRunner::class)
class HistoryRulesTest {
    companion object {
        /** The app's API client keeps the first server address it is built with: the stand-in's. */
        @JvmStatic
        @org.junit.BeforeClass
        fun server() {
            // The value is thrown away. The read only makes the property initialise in a
            // class-level hook, so the server is up before any test can build the API client.
            testing.AppHost.server
        }
    }

    /**
     * This is a getter, not a stored value, so each read returns the application of the test that
     * is running.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Section titles are resolved here the same way the mapper resolves them for its map keys, so
     * lookups by title match.
     */
    private fun string(id: Int) = context.getString(id)

    @Test
    fun orderStatusMapping() {
        // Status matching ignores surrounding spaces and letter case: " Canceled " maps to the
        // cancelled status.
        assertEquals(OrderStatus.STATUS_CANCELED, StatusOrderManager.getOrderStatus(Order(status = " Canceled ")))
        assertEquals("unknown counts as new", OrderStatus.STATUS_NEW, StatusOrderManager.getOrderStatus(Order(status = "odd")))
        // A known status comes back capitalised ("cooking" gives "Cooking"). An unknown one comes
        // back unchanged.
        assertEquals("Cooking", StatusOrderManager.normalizeName("cooking"))
        assertEquals("odd", StatusOrderManager.normalizeName("odd"))
        // The ready time is 90 seconds from now.
        val soon = Date(System.currentTimeMillis() + 90_000)
        assertTrue(StatusOrderManager.isTimerOrder(Order(status = "cooking", dateReady = soon)))
        // 90 seconds is 1.5 minutes, and the expected 2 shows the remainder is rounded up rather
        // than cut to 1.
        assertEquals(2, StatusOrderManager.minutesLeft(Order(status = "cooking", dateReady = soon)))
        assertFalse("a finished order has no timer", StatusOrderManager.isTimerOrder(Order(status = "done", dateReady = soon)))
        // Date(0) is long past, so a ready time that has gone by gives no timer even while the
        // order is cooking.
        assertFalse(StatusOrderManager.isTimerOrder(Order(status = "cooking", dateReady = Date(0))))
    }

    @Test
    fun detailsSections() {
        // This delivery order has a street and a house but no pickup point and no recipient
        // details.
        val delivery = Order(id = "1", number = "7", status = "new", name = "Irina", street = "Lenina", house = "5")
        // The result maps each section title to its rows. Each row carries a value and a colored
        // flag.
        val groups = OrderDetailsMapper.buildOrderGroups(context, delivery)
        val common = groups.getValue(string(PersonalFields.COMMON_INFORMATION.getDescription()))
        assertTrue(common.any { it.value == "7" })
        // The status is shown normalised ("new" becomes "New") and is the row marked colored.
        assertTrue(common.any { it.colored && it.value == "New" })
        assertTrue(groups.containsKey(string(PersonalFields.ADDRESS.getDescription())))
        // Address rows keep their order: street, then house.
        assertEquals(listOf("Lenina", "5"), groups.getValue(string(PersonalFields.ADDRESS.getDescription())).map { it.value })
        assertEquals("no recipient section", false, groups.containsKey(string(PersonalFields.RECIPIENT.getDescription())))

        // This cancelled order has a pickup point, so it checks two rules at once.
        val canceled = OrderDetailsMapper.buildOrderGroups(context, Order(number = "8", status = "canceled", street = "Lenina",
            pickupAddress = com.norneno.data.dto.pickup.PickupAddress(1, "Centre", address = "Mira 1")))
        assertFalse("no number on a cancelled order", canceled.values.flatten().any { it.value == "8" })
        assertFalse("pickup hides the address", canceled.containsKey(string(PersonalFields.ADDRESS.getDescription())))
        // takeLast on the keys relies on the map keeping insertion order. Basket and operation
        // history must be the last two sections.
        assertEquals(listOf(string(PersonalFields.BASKET.getDescription()), string(PersonalFields.HISTORY_OPERATION.getDescription())),
            canceled.keys.toList().takeLast(2))
    }

    @Test
    fun pickerPermissionBranches() {
        // The local function passes the three flags to PermissionStatus by position, in the order
        // its parameter names give, and wraps them in a one-item list.
        fun status(granted: Boolean, rationale: Boolean, requested: Boolean) = listOf(PermissionStatus("camera", granted, rationale, requested))
        assertTrue(status(true, false, false).isAllGranted())
        assertTrue("asked again after a plain refusal", status(false, true, true).shouldShowRationale())
        // Refused with a rationale to show still counts as askable, not as permanent.
        assertFalse(status(false, true, true).isPermanentlyDenied())
        assertTrue("refused for good: go to settings", status(false, false, true).isPermanentlyDenied())
        // Not granted, never requested and no rationale counts as denied without rationale.
        assertTrue(status(false, false, false).isDeniedWithoutRationale())
        // A granted permission is never reported as denied, whatever its other flags are.
        assertFalse(status(true, false, true).isDeniedWithoutRationale())
    }

    @Test
    fun chatRowsDatedAndNamed() {
        // One day in milliseconds.
        val day = 86_400_000L
        // Two client messages one second apart on day 10, then an operator message on day 11.
        val messages = listOf(
            Message(1, ChatUser.CLIENT, "a", date = Date(10 * day)),
            Message(2, ChatUser.CLIENT, "b", date = Date(10 * day + 1000)),
            Message(3, ChatUser.OPERATOR, "c", date = Date(11 * day)),
        )
        val adapter = ChatAdapter()
        adapter.submitMessages(messages)
        // Runs work already posted to the main looper. The next line keeps polling until the
        // adapter settles at five rows.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        testing.AppHost.idleUntil { adapter.itemCount == 5 }
        assertEquals("two day rows and three messages", 5, adapter.itemCount)
        // The adapter sets shownName on the messages themselves. The name shows on the first
        // message of a run by the same user: the second client message hides it, and the switch to
        // the operator shows it again.
        assertEquals(listOf(true, false, true), messages.map { it.shownName })
    }
}
