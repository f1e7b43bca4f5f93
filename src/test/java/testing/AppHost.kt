package testing

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norneno.data.dto.locations.City
import com.norneno.data.dto.locations.Country
import com.norneno.data.pref.GeoPref
import com.norneno.data.pref.LocationPref
import com.norneno.presentation.feature.main.activity.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import ru.NorneNo.EssentukiShawerma.R
import server.ShopServer
import java.io.File
import java.io.FileOutputStream

/** Shared test setup: the shop server stand-in on a free port and MainActivity under Robolectric. */
object AppHost {
    /**
     * Started once, on first use, which also sets norneno.serverUrl to its address.
     */
    val server: ShopServer by lazy {
        ShopServer().also { System.setProperty("norneno.serverUrl", it.start()) }
    }

    private var current: ActivityController<MainActivity>? = null

    /** The stand-in's first city, as the app reads it. */
    val city: City get() = app.network.ApiProvider.createGson().fromJson(server.cities().first(), City::class.java)

    /** The first country and city chosen, at the station pickup point: it works around the clock, so the shop is open. */
    fun chooseStationPickup() {
        LocationPref.country = app.network.ApiProvider.createGson().fromJson(server.countries()[0], Country::class.java)
        val city = city
        LocationPref.city = city
        // Pickup point 202 must exist in the first city, or first() throws.
        LocationPref.pickup = city.pickupAddresses!!.first { it.id == 202 }
    }

    /** MainActivity set up (the one of an earlier test is closed first: the app router outlives it). */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        // Touched only to start the server and set its URL before the activity is built.
        server
        // Errors while closing the earlier activity are ignored so they cannot stop this launch.
        current?.let { runCatching { it.pause().stop().destroy() } }
        // Each test's app starts with empty prefs: the client an earlier app built keeps that app's UUID.
        app.network.ApiProvider.reset()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also {
            current = it
            // Returns once the fragment has a view, or after 1.5 s either way.
            idleUntil { it.get().currentFragment?.view != null }
        }
    }

    /** Runs the main looper until the condition holds or the answers of the server stop coming. */
    fun idleUntil(timeoutMs: Long = 1500, condition: () -> Boolean): Boolean {
        // Wall-clock time, since server answers come in real time, not looper time; each turn
        // moves the looper 20 ms, then sleeps 20 ms.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            if (condition()) return true
            Thread.sleep(20)
        }
        // One last check after time runs out, so a condition met during the last sleep still
        // counts.
        return condition()
    }

    /** Waits for a dialog and clicks its button with the given text. */
    fun clickDialogButton(text: String) {
        // Looked up again on each call, because the latest dialog may change while waiting.
        val button = { ShadowDialog.getLatestDialog()?.window?.decorView?.let { find(it, text) } }
        idleUntil(3000) { button() != null }
        // Throws if no such button appeared within 3 s.
        button()!!.performClick()
    }

    /** On the address search screen: searches the query, taps the hit, keeps the point on the map and saves the form under the name. */
    fun enterAddress(activity: MainActivity, query: String, hit: String, name: String) {
        fun <T : View> view(id: Int): T? = activity.currentFragment?.view?.findViewById(id)
        check(idleUntil { view<EditText>(R.id.searchLocationListSearch)?.isShown == true })
        val search = view<EditText>(R.id.searchLocationListSearch)!!
        // The first query only fetches the geocoder protocol when none is stored yet.
        search.setText(query.substringBefore(' '))
        // Waits up to 3 s for the protocol to be stored, and goes on even if it is not.
        idleUntil(3000) { GeoPref.getSearch() != null }
        search.setText(query)
        val list = view<RecyclerView>(R.id.searchLocationListRecycler)!!
        check(idleUntil(3000) { (list.adapter?.itemCount ?: 0) > 0 })
        // Measured and laid out by hand at 1000×2000 px so the rows exist as children to click.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).any { t -> hit in t } }.performClick()
        check(idleUntil { view<View>(R.id.geolocationMainView) != null })
        clickDialogButton(activity.getString(R.string.general_good))
        // Runs the looper a full second with no early exit, for whatever the dialog's button
        // started.
        idleUntil(1000) { false }
        view<View>(R.id.saveButton)!!.performClick()
        check(idleUntil { view<View>(R.id.addressFields) != null })
        view<EditText>(R.id.addressName)!!.setText(name)
        view<View>(R.id.addressSave)!!.performClick()
    }

    /**
     * Depth-first, returning the first match in child order; the text must match exactly, shown or
     * not.
     */
    fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** The last shown view with the text: the one of the screen on top. */
    fun findShown(view: View, text: String): TextView? = when {
        view is TextView && view.isShown && view.text.toString() == text -> view
        // Children go from last to first, since a later child draws on top.
        view is ViewGroup -> (view.childCount - 1 downTo 0).firstNotNullOfOrNull { findShown(view.getChildAt(it), text) }
        else -> null
    }

    /** Clicks the nearest clickable view holding the shown text, as a tap does. */
    fun tap(root: View, text: String) {
        var view: View? = findShown(root, text) ?: error("No '$text' on screen: ${texts(root)}")
        // Walks up to the nearest clickable parent; view!! throws if there is none.
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
        // Gives the click 300 ms of looper time to take effect.
        idleUntil(300) { false }
    }

    /**
     * Only shown, non-blank texts, in child order.
     */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() && view.isShown })
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenshot(activity: MainActivity, name: String): File {
        val root = activity.window.decorView
        // Measured again at the current size so the bitmap matches the window.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Written to target/<name>.png under the working directory; PNG is lossless, so the
        // quality of 100 is ignored.
        return File("target", "$name.png").also { out -> FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}
