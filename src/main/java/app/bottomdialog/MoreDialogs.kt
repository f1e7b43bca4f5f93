package app.bottomdialog

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.ui.base.BaseFragment
import app.widget.BottomPicker
import com.norneno.presentation.base.bottomDialog.BottomDialog
import ru.NorneNo.EssentukiShawerma.R
import ui.dialog.DialogBuilder
import ui.dialog.addButton
import ui.dialog.addStandardButton

/** An attention dialog not shown again while the same one is open. */
fun Context.showSingleTimeDialog(@StringRes messageRes: Int? = null, configuration: DialogBuilder.() -> Unit) =
    showAttentionDialog(messageRes, true, configuration)

/** An error dialog with the text of [messageRes]. */
fun Context.showAlertResDialog(@StringRes messageRes: Int, cancelable: Boolean, configuration: DialogBuilder.() -> Unit) =
    showDialog(string(R.string.general_error), string(messageRes), cancelable, configuration = configuration)

/** A message with one button; [onDismiss] runs however the dialog closes. */
fun Fragment.showInfoDialog(@StringRes messageRes: Int, onDismiss: () -> Unit) {
    // One standard button that only closes; closing is then handled by the dismiss listener.
    requireContext().createDialog(message = string(messageRes)) { addStandardButton {} }.apply {
        // Set before show, so back, an outside tap and the button all reach onDismiss.
        setOnDismissListener { onDismiss() }
        show()
    }
}

interface OnDialogButtonListener {
    fun positiveButtonClicked()
    fun negativeButtonClicked()
}

/** A dialog showing [view] with "OK" and "Cancel" buttons reported to [listener]. */
fun Context.createDialog(view: View, listener: OnDialogButtonListener): AlertDialog =
    createViewDialog(additionView = view) {
        addButton(R.string.general_good) { listener.positiveButtonClicked() }
        addButton(R.string.general_cancel) { listener.negativeButtonClicked() }
    }

interface OnClickDialogAction<T> {
    fun onAction(cancel: Boolean, obj: T?)
}

/** A wheel of [items] in a bottom sheet of [fragment]; [action] hears the choice or the cancel. */
@Suppress("UNCHECKED_CAST")
fun <T : Any> showChildListDialog(
    fragment: BaseFragment,
    items: List<T>,
    selected: T?,
    cancelListener: () -> Unit,
    action: OnClickDialogAction<T>
) {
    val picker = BottomPicker(fragment.context)
    val dialog = BottomDialog.createDialog(picker, fragment, true, null)
    // Cancel runs cancelListener first, then action with cancel true and no value, then closes.
    picker.showPicker(items, selected, null, {
        cancelListener()
        action.onAction(true, null)
        dialog.dismissSafe()
    }) {
        // The picker hands back its items untyped; the cast is unchecked, so a wrong type fails
        // only where the value is used.
        action.onAction(false, it as T?)
        dialog.dismissSafe()
    }
    // Shown with the child fragment manager, so the sheet belongs to the fragment.
    dialog.show(fragment.childFragmentManager, "BottomDialog")
}

/** Opens [url] in the app that handles it; [newTask] starts it in a task of its own. */
fun openUrl(context: Context, url: String?, newTask: Boolean) {
    // A null url opens nothing and shows nothing.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url ?: return))
    if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // If no app can open the link, a short toast is shown rather than a crash.
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, R.string.error_not_found_application, Toast.LENGTH_SHORT).show()
    }
}
