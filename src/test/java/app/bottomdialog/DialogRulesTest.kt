/*
 * Robolectric tests that launch the app's activity and check its dialog rules using Robolectric's
 * record of shown dialogs. Each counting test reads ShadowDialog.getShownDialogs() before the
 * calls it checks, so dialogs left by earlier steps don't count. The first test also switches the
 * global SettingsPref.isScreenshotMode flag, and turns it off again before its second assertion.
 * The other tests click dialog buttons by their text. They then look at the intents the activity
 * started or at the fragment it shows.
 */
package app.bottomdialog

import android.widget.EditText
import app.about.fragment.AboutFragment
import com.norneno.data.pref.SettingsPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ui.dialog.PrivacyDialog
import ui.dialog.StoreRedirectDialog
import ru.NorneNo.EssentukiShawerma.R
import testing.AppHost

/** The dialog rules (one attention dialog per message while it is open, none in screenshot mode, the schedule button) and J36's prompts. */
@RunWith(RobolectricTestRunner::class)
class DialogRulesTest {
    @Test
    fun attentionDialogNotRepeatedWhileOpenAndNoDialogsInScreenshotMode() {
        val activity = AppHost.launch().get()
        // The count before these calls, so only dialogs opened from here on are counted.
        val before = ShadowDialog.getShownDialogs().size
        activity.showAttentionDialog(R.string.error_loading)
        // The same message again while the first dialog is still open: the expected count grows by
        // one, not two.
        activity.showAttentionDialog(R.string.error_loading)
        // A condition that is never true makes this only let queued work run for 200 ms, so a
        // second dialog posted with a delay would still be counted.
        AppHost.idleUntil(200) { false }
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size)

        // With screenshot mode on, neither a plain dialog nor an attention dialog with a new
        // message may appear; the flag is global, so it is turned off before asserting.
        SettingsPref.isScreenshotMode = true
        activity.showDialog(message = "shown in screenshot mode")
        activity.showAttentionDialog(R.string.error_old_locations)
        SettingsPref.isScreenshotMode = false
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size)
        // Closes the attention dialog still open from the first calls.
        ShadowDialog.getLatestDialog().dismiss()
    }

    @Test
    fun attentionDialogShownAgainOnceItsActivityIsDestroyed() {
        AppHost.launch().get().showAttentionDialog(R.string.error_limit_connections)
        // The next launch destroys the first activity with its dialog open, as a rotation does.
        val activity = AppHost.launch().get()
        // Counted after the second launch, so only the dialog shown by the new activity is
        // compared.
        val before = ShadowDialog.getShownDialogs().size
        activity.showAttentionDialog(R.string.error_limit_connections)
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size)
        ShadowDialog.getLatestDialog().dismiss()
    }

    @Test
    fun textCutByTheLengthLimitKeepsTheCursorAtItsEnd() {
        val field = EditText(RuntimeEnvironment.getApplication()).apply { setMaxLength(3) }
        // A five-character text in a field limited to 3: the text is cut to 123 and the cursor
        // ends at 3, the end of what is kept, not at 5.
        field.setTextAndMoveCursor("12345")
        assertEquals("123", field.text.toString())
        assertEquals(3, field.selectionEnd)
    }

    @Test
    fun errorDialogScheduleButtonOpensAbout() {
        val activity = AppHost.launch().get()
        activity.showErrorDialog()
        AppHost.clickDialogButton(activity.getString(R.string.about_schedule))
        // Opening the fragment can be posted, so the test waits up to 3 seconds for it.
        assertTrue(AppHost.idleUntil(3000) { activity.currentFragment is AboutFragment })
    }

    /** J36: the privacy prompt opens the policy or takes the consent; the update prompt opens the app's store page. */
    @Test
    fun privacyAndUpdatePromptsRunTheirButtons() {
        val activity = AppHost.launch().get()
        // Drains the activity's started intents until none is left or one carries the URL; any
        // stops at the first match, so later intents stay queued for the next call.
        fun opened(url: String) = generateSequence { shadowOf(activity).nextStartedActivity }.any { it.dataString == url }
        var agreed = false
        PrivacyDialog(activity, "https://example.org/privacy") { agreed = true }.show()
        AppHost.clickDialogButton(activity.getString(R.string.politic_privacy_read))
        assertTrue(opened("https://example.org/privacy"))
        // A new dialog is shown for the second button.
        PrivacyDialog(activity, "https://example.org/privacy") { agreed = true }.show()
        AppHost.clickDialogButton(activity.getString(R.string.politic_privacy_agree))
        assertTrue(agreed)

        StoreRedirectDialog(activity, R.string.error_old_locations, false).show()
        AppHost.clickDialogButton(activity.getString(R.string.general_refresh))
        // The store address ends with the package name, so the test builds it from the activity.
        assertTrue(opened("https://play.google.com/store/apps/details?id=${activity.packageName}"))
    }
}
