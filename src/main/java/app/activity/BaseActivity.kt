/*
 * Base for the app's activities that injects dependencies, applies the saved theme and status-bar
 * look, and turns a missing target app into a short message instead of a crash. In onCreate, the
 * subclass's injectComponent runs first, then the theme and status bar are set, and only then the
 * platform onCreate. The injected controller lives until onDestroy, where it is detached.
 */
package app.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat
import app.bottomdialog.resolveThemeColor
import com.crashlytics.CrashlyticsManager
import com.norneno.data.pref.ThemePref
import com.norneno.domain.App
import com.norneno.domain.controller.IController
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.managers.BuggyAndroidManager
import javax.inject.Inject
import ru.NorneNo.EssentukiShawerma.R

abstract class BaseActivity : AppCompatActivity() {

    @Inject
    lateinit var controller: IController

    protected abstract fun injectComponent(appComponent: AppComponent)

    private fun applyStatusBarStyle() {
        this.window?.apply {
            this.statusBarColor = this@BaseActivity.resolveThemeColor(R.attr.colorStatusBar)
        }
        val windowInsetsController =
            WindowInsetsControllerCompat(this.window, this.window.decorView)
        // Only the four listed themes change the icon appearance; any other theme leaves whatever
        // the window already had.
        when (ThemePref.theme) {
            ThemePref.Theme.BRIGHT,
            ThemePref.Theme.LIGHT -> windowInsetsController.isAppearanceLightStatusBars = true
            ThemePref.Theme.DARK,
            ThemePref.Theme.BLUE -> windowInsetsController.isAppearanceLightStatusBars = false
            else -> {}
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes first so controller is set before anything else runs; a subclass whose
        // injectComponent does not fill controller fails in onDestroy, because reading an unset
        // lateinit property throws.
        injectComponent((application as App).appComponent)
        // The theme is set before super.onCreate so that views inflated during creation use it.
        setTheme(ThemePref.themeId)
        applyStatusBarStyle()
        super.onCreate(savedInstanceState)
        // The activity is still fully created before it finishes itself here.
        if (BuggyAndroidManager.isBuggyAndroid()) finish()
    }

    override fun onDestroy() {
        controller.detach()
        super.onDestroy()
    }

    override fun startActivity(intent: Intent) {
        try {
            super.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            CrashlyticsManager.logThrowable(e)
            Toast
                .makeText(this, R.string.error_not_found_application, Toast.LENGTH_SHORT)
                .show()
        }
    }
}
