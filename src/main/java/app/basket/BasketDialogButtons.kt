package app.basket

import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import app.bottomdialog.ResourceUtils
import com.norneno.domain.App
import ru.NorneNo.EssentukiShawerma.R
import ui.dialog.DialogBuilder

/**
 * What a basket dialog button hands its callback to close the dialog. The app's dialogs close
 * themselves once a button's callback has run, so closing here has nothing left to do.
 */
interface DialogPlus {
    fun dismiss()
}

/**
 * Does nothing, since the dialog closes by itself after the callback.
 */
private object ClosedByButton : DialogPlus {
    override fun dismiss() = Unit
}

/** The basket's button form: the callback gets the message view, the buttons, the dialog and a progress flag. */
fun DialogBuilder.addButton(@StringRes text: Int, actionOnClick: (TextView, List<Button>, DialogPlus, Boolean) -> Unit) =
    addButton(ResourceUtils.getString(text)) { actionOnClick(TextView(App.instance), emptyList(), ClosedByButton, false) }

/**
 * The callback gets a new unattached message view, no buttons and a progress flag of false, so
 * changing them shows nothing.
 */
fun DialogBuilder.addConfirmButton(actionOnClick: (TextView, List<Button>, DialogPlus, Boolean) -> Unit) =
    addButton(R.string.general_yes, actionOnClick)

/**
 * Cancel button, same callback form as the Yes button.
 */
fun DialogBuilder.addCancelButton(actionOnClick: (TextView, List<Button>, DialogPlus, Boolean) -> Unit) =
    addButton(R.string.general_cancel, actionOnClick)
