/*
 * Builds dialog button lists. DialogBuilder holds the buttons, the width and the message gravity.
 * Every extension helper ends in the three-argument addButton, resolving string resources through
 * ResourceUtils and attaching no tag, so the order of calls sets the order of buttons. The
 * callback classes wrap single actions as function objects: opening the privacy page, agreeing,
 * opening the store, or doing nothing. PrivacyDialog shows its message through showDialog, with
 * its buttons configured by PrivacyDialogBuilder.
 */
package ui.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import androidx.annotation.StringRes
import app.bottomdialog.ResourceUtils
import com.norneno.data.dto.DialogModel
import app.bottomdialog.showDialog
import ru.NorneNo.EssentukiShawerma.R

/** Collects the buttons and layout options of a dialog; every button runs its action and closes the dialog. */
class DialogBuilder {

    enum class DialogWidth { WIDTH_SMALL, WIDTH_FULL }

    /**
     * Public and mutable; buttons stay in insertion order.
     */
    val buttons = mutableListOf<DialogModel>()
    /**
     * Defaults are full width and a centred message.
     */
    var width = DialogWidth.WIDTH_FULL
    var messageGravity = Gravity.CENTER

    /**
     * The tag defaults to null; DialogModel keeps the text, tag and action together.
     */
    fun addButton(text: String, tag: Any? = null, action: () -> Unit) {
        buttons.add(DialogModel(text, tag, action))
    }

    fun addButton(text: String, callback: () -> Unit) = addButton(text, null, callback)
}

fun DialogBuilder.addButton(text: String, defaultAction: () -> Unit) = addButton(text, null, defaultAction)

fun DialogBuilder.addButton(@StringRes text: Int, action: () -> Unit) = addButton(ResourceUtils.getString(text), null, action)

fun DialogBuilder.addStandardButton(action: () -> Unit) = addButton(R.string.general_good, action)

fun DialogBuilder.ok(@StringRes text: Int, callback: () -> Unit) = addButton(text, callback)

fun DialogBuilder.addCancelButton(onClickDefaults: () -> Unit) = addButton(R.string.general_cancel, onClickDefaults)

fun DialogBuilder.addConfirmButton(action: () -> Unit) = addButton(R.string.general_yes, action)

/** The privacy-policy dialog: "read" opens the policy page, "agree" runs onAgree and closes. */
class PrivacyDialog(private val context: Context, val url: String, private val onAgree: () -> Unit) {
    // cancelable is false, and the configuration is handed this dialog so it can reach url and
    // agree.
    fun show() = context.showDialog(message = ResourceUtils.getString(R.string.politic_privacy_message), cancelable = false,
        configuration = PrivacyDialogBuilder(context, this))

    fun agree() = onAgree()
}

class PrivacyReadCallback(private val context: Context, private val dialog: PrivacyDialog) : () -> Unit {
    /**
     * Starts an ACTION_VIEW intent for the URL; startActivity throws ActivityNotFoundException
     * when no app can view it.
     */
    override fun invoke() = context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(dialog.url)))
}

class PrivacyAgreeCallback(private val dialog: PrivacyDialog) : () -> Unit {
    override fun invoke() = dialog.agree()
}

class RefreshCallback(private val context: Context, private val dialog: StoreRedirectDialog) : () -> Unit {
    override fun invoke() = StoreRedirectDialog.openStoreFromDialog(dialog, context)
}

class HideCallback : () -> Unit {
    /**
     * Has no effect of its own, for a button meant only to close the dialog.
     */
    override fun invoke() = Unit
}

/**
 * The text defaults to the general_yes string.
 */
fun DialogBuilder.addPositiveButton(@StringRes text: Int = R.string.general_yes, action: () -> Unit) = addButton(text, action)

fun DialogBuilder.addNegativeButton(action: () -> Unit) = addButton(R.string.general_cancel, action)

fun DialogBuilder.positiveButton(@StringRes text: Int, action: () -> Unit) = addButton(text, action)

fun DialogBuilder.negativeButton(action: () -> Unit) = addButton(R.string.general_cancel, action)

fun DialogBuilder.actionButton(@StringRes text: Int, action: () -> Unit) = addButton(text, action)

fun DialogBuilder.okButton(action: () -> Unit) = addButton(R.string.general_good, action)

fun DialogBuilder.closeButton(action: () -> Unit) = addButton(R.string.general_close, action)

/**
 * The same helpers, for callers that pass the builder explicitly instead of using an extension
 * receiver.
 */
object DialogButtons {
    fun addButton(builder: DialogBuilder, @StringRes text: Int, retry: () -> Unit) = builder.addButton(text, retry)

    fun addCloseButton(builder: DialogBuilder, close: () -> Unit) = builder.closeButton(close)
}

/** A button titled [title]. */
fun DialogBuilder.showTitledDialog(title: String, onClick: () -> Unit) = addButton(title, null, onClick)
