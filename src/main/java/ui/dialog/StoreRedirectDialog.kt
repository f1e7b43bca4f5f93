/*
 * Shows a message dialog whose buttons come from RefreshDialogBuilder and which can send the user
 * to this app's store page. The dialog is built as soon as the object is made, and show only
 * displays it. The store is opened through the companion, since openStore is private.
 */
package ui.dialog

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.annotation.StringRes
import com.crashlytics.CrashlyticsManager
import ru.NorneNo.EssentukiShawerma.R
import app.bottomdialog.ResourceUtils
import app.bottomdialog.createDialog

class StoreRedirectDialog(
    context: Context,
    message: String,
    private val cancelable: Boolean
) {

    /**
     * RefreshDialogBuilder gets this instance so that its refresh button can later call
     * openStoreFromDialog.
     */
    private val dialog: Dialog = context.createDialog(message = message, cancelable = !cancelable, configuration = RefreshDialogBuilder(context, this))

    /**
     * This overload looks up the message text from a string resource.
     */
    constructor(context: Context, @StringRes resId: Int, cancelable: Boolean) : this(context, ResourceUtils.getString(resId), cancelable)

    fun show() {
        dialog.show()
    }

    private fun openStore(context: Context) {
        try {
            val URL_PATTERN = "https://play.google.com/store/apps/details?id=%s"

            // The app's own package name goes into the pattern, so the link opens this app's page.
            val url = String.format(URL_PATTERN, context.packageName)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
            }
            context.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            CrashlyticsManager.logThrowable(ex)
            Toast.makeText(context, R.string.error_not_found_application, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * This is the only path from outside the class to the private openStore.
         */
        fun openStoreFromDialog(dialog: StoreRedirectDialog, context: Context) {
            dialog.openStore(context)
        }
    }
}
