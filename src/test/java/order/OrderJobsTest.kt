/*
 * Runs the checkout form end to end: ProcessOrderView is opened through the router, filled in and
 * sent, and the result is read from the orders the test server keeps. Before each test the
 * district gets hours open all day except tomorrow from 10:00 to 22:00. A delivery address is set,
 * the activity waits for the regional payment settings, and the basket is reset to two chicken
 * shawarmas at 220 each. The helpers search view trees by type or text and poll with
 * AppHost.idleUntil. Dialogs are read from the latest ShadowDialog only while it is showing.
 */
package order

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.bottomdialog.ResourceUtils
import app.bottomdialog.Router
import com.norneno.data.dto.address.Address
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.delivery.TimePeriod
import com.norneno.data.dto.delivery.WorkTime
import com.norneno.data.dto.foods.FoodParameter
import com.norneno.data.dto.locations.City
import com.norneno.data.dto.locations.District
import com.norneno.data.dto.payment.D3S
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.norneno.domain.App
import com.norneno.domain.Basket
import com.norneno.domain.command.SendAddressCommand
import com.norneno.domain.managers.TranslateStringManager
import com.norneno.domain.utility.CalendarUtils
import com.norneno.domain.utility.NorneNoCalendar
import com.norneno.presentation.base.view.wheelPicker.DateWheelPicker
import com.norneno.presentation.base.view.wheelPicker.TimeWheelPicker
import com.norneno.presentation.feature.main.activity.MainActivity
import com.norneno.presentation.feature.personalinfo.view.ProcessOrderView
import datetime.DateTimePickerView
import navigation.ScreenFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.NorneNo.EssentukiShawerma.R
import server.markPaid
import testing.AppHost
import webpayment.WebPaymentFragment
import java.util.Calendar

/** J19-J22, J37: order form, cash order, pre-order time, web payment, Google Pay, server translations. */
@RunWith(RobolectricTestRunner::class)
class OrderJobsTest {
    /**
     * A getter, so each use reads AppHost.server again.
     */
    private val server get() = AppHost.server
    private lateinit var activity: MainActivity
    private lateinit var basket: Basket
    /**
     * One day from now in the app's calendar; it sets the limited hours and is the pre-order date
     * picked.
     */
    private val tomorrow = NorneNoCalendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }

    @Before
    fun launch() {
        AppHost.server
        // Open all day, except tomorrow 10:00-22:00, so the tests do not depend on the hour they run.
        val days = List(7) { if (it == CalendarUtils.dayIndex(tomorrow)) listOf(TimePeriod("10:00", "22:00")) else listOf(TimePeriod("00:00", "24:00")) }
        val district = District(101, "Center", WorkTime(days))
        LocationPref.city = City(10, "Essentuki", districts = listOf(district))
        LocationPref.district = district
        UserPref.userAddress = Address(street = "Mira st.", house = "12")
        activity = AppHost.launch().get()
        // The form's payment options come from regional settings that load after launch.
        assertTrue(AppHost.idleUntil(3000) { SettingsPref.regionalSettings?.payments != null })
        basket = (activity.application as App).appComponent.basket()
        // clear(true) drops anything earlier tests left; two at 220 make 440, the sum that
        // openForm passes on.
        basket.clear(true)
        basket.addItem(CartItem(foodId = 1001, name = "Chicken shawarma", chosenParameter = FoodParameter().apply { parameterId = 10011; cost = 220.0 }, count = 2))
    }

    /**
     * Depth-first, with the root itself checked first; the first match in child order wins.
     */
    private fun <T : View> find(type: Class<T>, root: View?): T? = when {
        type.isInstance(root) -> type.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(type, root.getChildAt(it)) }
        else -> null
    }

    private inline fun <reified T : View> find(root: View?): T? = find(T::class.java, root)

    /**
     * Empty when there is no dialog or the latest one is no longer showing.
     */
    private fun dialogTexts() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { AppHost.texts(it) }.orEmpty()

    private fun dialogShows(text: String) = AppHost.idleUntil(3000) { dialogTexts().any { text in it } }

    private fun openForm(): ProcessOrderView {
        Router.getInstance().navigateTo(ScreenFactory.getPaymentScreen(440.0))
        var form: ProcessOrderView? = null
        // also stores the found view in form while the predicate tests it.
        assertTrue(AppHost.idleUntil { find<ProcessOrderView>(activity.window.decorView).also { form = it } != null })
        return form!!
    }

    /** Fills name and phone, picks the payment (1 cash, 2 card online, 3 Google Pay) and sends. */
    private fun send(form: ProcessOrderView, payment: Int) {
        form.findViewById<EditText>(R.id.order_name).setText("Ann")
        form.findViewById<EditText>(R.id.order_phone).setText("9990001122")
        // check takes the radio button id, which here is the payment number 1, 2 or 3.
        form.findViewById<RadioGroup>(R.id.order_payments).check(payment)
        form.findViewById<View>(R.id.order_submit).performClick()
    }

    /**
     * The last value in the server's order map is taken as the newest order.
     */
    private fun lastOrder() = server.orders.values.lastOrNull()

    @Test
    fun cashOrderIsSentStoredAndBasketCleared() {
        val before = server.orders.size
        send(openForm(), 1)
        assertTrue(AppHost.idleUntil(3000) { server.orders.size == before + 1 })
        val order = lastOrder()!!
        assertEquals("Ann", order["name"].asString)
        // The address string is street and house joined by a comma and a space.
        assertEquals("Mira st., 12", order["addressString"].asString)
        assertEquals(10011, order["cartOrder"].asJsonArray[0].asJsonObject["parameterId"].asInt)
        assertTrue(dialogShows(ResourceUtils.getString(R.string.thanks)))
        assertTrue(basket.isEmpty)
    }

    @Test
    fun deliveryAddressMissingAtCheckoutIsEnteredThroughTheAddressScreens() {
        // With no stored address, sending stops at a dialog, and its confirm button leads to the
        // empty address list.
        UserPref.clearUserAddress()
        val before = server.orders.size
        val form = openForm()
        send(form, 1)
        AppHost.clickDialogButton(activity.getString(R.string.general_good))
        assertTrue(AppHost.idleUntil(3000) { activity.findViewById<View>(R.id.addressEmptyNotify)?.isShown == true })
        AppHost.find(activity.findViewById(R.id.addressEmptyNotify), activity.getString(R.string.address_list_empty_button))!!.performClick()
        AppHost.enterAddress(activity, "Mira 12", "Mira st., 12", "Home")

        // The saved address is current and the order form is back with it.
        var back: ProcessOrderView? = null
        // Polls until the current fragment's view is an order form again.
        assertTrue(AppHost.idleUntil(3000) { (activity.currentFragment?.view as? ProcessOrderView).also { back = it } != null })
        assertEquals("Mira st., 12", back!!.findViewById<TextView>(R.id.order_address).text.toString())
        // It is the form filled in before the detour: the name typed then is sent.
        back!!.findViewById<View>(R.id.order_submit).performClick()
        assertTrue(AppHost.idleUntil(3000) { server.orders.size == before + 1 })
        assertEquals("Mira st., 12", lastOrder()!!["addressString"].asString)
        assertEquals("Ann", lastOrder()!!["name"].asString)
    }

    @Test
    fun savedAddressPickedAtCheckoutIsTheOrdersAddress() {
        UserPref.clearUserAddress()
        // The command runs on a separate thread that is joined, so the saved address exists on the
        // server before the form opens.
        Thread { SendAddressCommand(Address(name = "Work", street = "Pushkina st.", house = "30", latitude = "44.0203", longitude = "42.8557")).execute() }
            .apply { start(); join() }
        val form = openForm()
        send(form, 1)
        AppHost.clickDialogButton(activity.getString(R.string.general_good))
        var list: RecyclerView? = null
        assertTrue(AppHost.idleUntil(3000) { activity.findViewById<RecyclerView>(R.id.addressListRecycler).also { list = it }?.adapter?.itemCount == 1 })
        // Measuring and laying out the list by hand creates the first row as a child so that it
        // can be clicked.
        list!!.apply { measure(0, 0); layout(0, 0, 1000, 2000) }.getChildAt(0).findViewById<View>(R.id.item_address_container).performClick()
        // The form it goes back to sends the address picked.
        assertTrue(AppHost.idleUntil(3000) { activity.currentFragment?.view === form })
        assertEquals("Pushkina st., 30", form.findViewById<TextView>(R.id.order_address).text.toString())
        send(form, 1)
        assertTrue(AppHost.idleUntil(3000) { lastOrder()?.get("addressString")?.asString == "Pushkina st., 30" })
    }

    private fun pickTime(form: ProcessOrderView, hour: Int) {
        form.findViewById<View>(R.id.order_time).performClick()
        var picker: DateTimePickerView? = null
        assertTrue(AppHost.idleUntil {
            // The picker is searched inside the dialog of the fragment tagged "BottomDialog" until
            // it exists.
            val dialog = activity.supportFragmentManager.findFragmentByTag("BottomDialog") as? DialogFragment
            find<DateTimePickerView>(dialog?.dialog?.window?.decorView).also { picker = it } != null
        })
        picker!!.findViewById<DateWheelPicker>(R.id.personal_info_date_wheel_picker).setDate(tomorrow, true)
        picker!!.findViewById<TimeWheelPicker>(R.id.personal_info_time_wheel_picker).setTime(hour, 0)
        picker!!.findViewById<View>(R.id.personal_info_date_time_apply).performClick()
        AppHost.idleUntil { false }
    }

    @Test
    fun preOrderTimeInsideHoursIsTakenOutsideRefused() {
        val form = openForm()
        // 23:00 is outside tomorrow's 10:00–22:00, so a dialog naming that range must appear.
        pickTime(form, 23)
        assertTrue(dialogShows("10:00–22:00"))
        ShadowDialog.getLatestDialog().dismiss()
        pickTime(form, 12)
        val chosen = (tomorrow.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0) }
        assertTrue(form.findViewById<TextView>(R.id.order_time).text.startsWith("12:00 "))
        send(form, 1)
        assertTrue(AppHost.idleUntil(3000) { lastOrder()?.get("datePreOrder") != null && lastOrder()!!["name"].asString == "Ann" })
        // datePreOrder is compared at minute precision: milliseconds / 60 000 on the test side and
        // seconds / 60 on the server side, so 12:00 tomorrow gives the same minute count on both.
        assertEquals(chosen.timeInMillis / 60_000, lastOrder()!!["datePreOrder"].asLong / 60)
    }

    private fun paymentPage(): WebView {
        var web: WebView? = null
        // Allows up to 6000 ms for the payment web view to be shown.
        assertTrue(AppHost.idleUntil(6000) { activity.findViewById<WebView>(R.id.webPaymentD3sView)?.takeIf { it.isShown }.also { web = it } != null })
        return web!!
    }

    @Suppress("DEPRECATION")
    @Test
    fun onlinePaymentRetriedThenCheckedAsPaid() {
        send(openForm(), 2)
        var web = paymentPage()
        val id = lastOrder()!!["id"].asString
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("payments/?order_id=$id"))
        // The return addresses of the second payment entry in regional settings.
        val urlBack = SettingsPref.regionalSettings!!.payments!![1].urlBack!!

        // Plays the bank's redirect to the fail address for this order; the app catches it in its
        // WebViewClient and shows the payment error.
        web.webViewClient.shouldOverrideUrlLoading(web, urlBack.fail + "?order_id=$id")
        assertTrue(dialogShows(ResourceUtils.getString(R.string.error_pay_order)))
        // The order history is back under the dialog; the retry pays the order listed there.
        assertTrue(AppHost.idleUntil(3000) { (activity.findViewById<RecyclerView>(R.id.historyOrderList)?.adapter?.itemCount ?: 0) > 0 })
        clickInDialog(ResourceUtils.getString(R.string.general_repeat))

        web = paymentPage()
        // The order is marked paid on the server before the success redirect, so the check that
        // follows finds it paid.
        server.markPaid(id)
        web.webViewClient.shouldOverrideUrlLoading(web, urlBack.success + "?order_id=$id")
        assertTrue(dialogShows(ResourceUtils.getString(R.string.your_order_paid_success)))
    }

    private fun clickInDialog(text: String) {
        fun button(root: View): View? = when {
            // Matches the first TextView whose whole text equals the given one.
            root is TextView && root.text.toString() == text -> root
            root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { button(root.getChildAt(it)) }
            else -> null
        }
        assertTrue(button(ShadowDialog.getLatestDialog().window!!.decorView)!!.performClick())
    }

    @Test
    fun googlePayIsUnavailableAndSaysSo() {
        send(openForm(), 3)
        assertTrue(dialogShows(ResourceUtils.getString(R.string.error_google_pay)))
        // The order is still created, and its payment status stays waiting_for_payment.
        assertEquals("waiting_for_payment", lastOrder()!!["payment"].asJsonObject["status"].asString)
    }

    @Test
    fun googlePayBankCheckPageStaysOpen() {
        Router.getInstance().navigateTo(ScreenFactory.payByD3s(D3S("https://bank.example/3ds")))
        paymentPage()
        // The bank check page must stay as the current fragment.
        assertTrue(activity.currentFragment is WebPaymentFragment)
    }

    @Test
    fun serverTranslationsOverrideBundledTexts() {
        // The manager lives as long as the test process: a load an earlier test started may have had
        // its answer dropped with that test's main looper, which leaves it marked as loading.
        TranslateStringManager::class.java.getDeclaredField("isLoading").apply { isAccessible = true }.setBoolean(null, false)
        // Polls until the server's text replaces the bundled one for this key.
        assertTrue(AppHost.idleUntil(3000) { ResourceUtils.getString(R.string.personal_info_submit) == "Send the order" })
        // For this key, ResourceUtils must return the same text as the activity's own resources.
        assertEquals(activity.getString(R.string.personal_info_total), ResourceUtils.getString(R.string.personal_info_total))
    }
}
