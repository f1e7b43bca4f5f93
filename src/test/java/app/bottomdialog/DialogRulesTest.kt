package app.bottomdialog

import app.about.fragment.AboutFragment
import com.norneno.data.pref.SettingsPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import ru.NorneNo.EssentukiShawerma.R
import testing.AppHost

/** The dialog rules: one attention dialog per message while it is open, none in screenshot mode, the schedule button. */
@RunWith(RobolectricTestRunner::class)
class DialogRulesTest {
    @Test
    fun attentionDialogNotRepeatedWhileOpenAndNoDialogsInScreenshotMode() {
        val activity = AppHost.launch().get()
        val before = ShadowDialog.getShownDialogs().size
        activity.showAttentionDialog(R.string.error_loading)
        activity.showAttentionDialog(R.string.error_loading)
        AppHost.idleUntil(200) { false }
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size)

        SettingsPref.isScreenshotMode = true
        activity.showDialog(message = "shown in screenshot mode")
        activity.showAttentionDialog(R.string.error_old_locations)
        SettingsPref.isScreenshotMode = false
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size)
        ShadowDialog.getLatestDialog().dismiss()
    }

    @Test
    fun errorDialogScheduleButtonOpensAbout() {
        val activity = AppHost.launch().get()
        activity.showErrorDialog()
        AppHost.clickDialogButton(activity.getString(R.string.about_schedule))
        assertTrue(AppHost.idleUntil(3000) { activity.currentFragment is AboutFragment })
    }
}
