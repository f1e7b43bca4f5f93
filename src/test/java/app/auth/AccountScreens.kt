package app.auth

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.norneno.presentation.feature.main.activity.MainActivity
import org.junit.Before
import org.robolectric.android.controller.ActivityController
import ru.NorneNo.EssentukiShawerma.R
import testing.AppHost

/** The setup of the account tests: MainActivity with its first screen settled, and lookups on it. */
abstract class AccountScreens {
    protected val server get() = AppHost.server
    /**
     * Both are set anew for each test by launch.
     */
    protected lateinit var host: ActivityController<MainActivity>
    protected lateinit var activity: MainActivity

    @Before
    fun launch() {
        host = AppHost.launch()
        activity = host.get()
        // The first screen settles (the city list loaded) before a test goes elsewhere.
        AppHost.idleUntil(5000) { (activity.findViewById<RecyclerView>(R.id.locationsList)?.adapter?.itemCount ?: 0) > 0 }
    }

    /**
     * Null when the current screen has no view with this id.
     */
    protected fun <T : View> view(id: Int): T? = activity.findViewById(id)

    /** Answers come from a server on this machine; a busy machine gets time. */
    protected fun until(condition: () -> Boolean) = AppHost.idleUntil(5000, condition)

    /**
     * Up to 5 s for the view and all its ancestors to be visible. A missing view counts as not
     * shown.
     */
    protected fun shown(id: Int) = until { view<View>(id)?.isShown == true }

    protected fun type(id: Int, text: String?) = view<EditText>(id)!!.setText(text)

    protected fun click(id: Int) = view<View>(id)!!.performClick()
}
