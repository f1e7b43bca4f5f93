package app.bottomdialog

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import app.ui.base.BaseFragment
import ru.NorneNo.EssentukiShawerma.R
import ui.dialog.DialogBuilder

// The dialog helpers in the forms other screens call them: the fragment passed first, or the one
// button's action named. An action parameter never comes last, so a trailing lambda always
// configures the dialog.

fun showAttentionFragmentDialog(fragment: BaseFragment, @StringRes messageRes: Int, action: () -> Unit, cancelable: Boolean = true) =
    fragment.showAttentionFragmentDialog(messageRes, action, cancelable)

/**
 * Always cancelable; no button is added, so configuration supplies every button.
 */
fun showAttentionFragmentDialog(fragment: BaseFragment, @StringRes messageRes: Int, configuration: DialogBuilder.() -> Unit) =
    fragment.showAttentionFragmentDialog(messageRes, true, configuration)

/**
 * Renamed because the JVM signature matches the top-level function taking the fragment first
 * (fragment, message, action, cancelable).
 */
@JvmName("showAttentionFragmentDialogAction")
fun BaseFragment.showAttentionFragmentDialog(@StringRes messageRes: Int, action: () -> Unit, cancelable: Boolean = true) =
    showAttentionFragmentDialog(messageRes, cancelable, withDefaultButton(null, action))

/**
 * The action runs from the one standard button the dialog gets.
 */
fun showAttentionMessage(fragment: BaseFragment, message: String?, action: () -> Unit, cancelable: Boolean = true) =
    fragment.showAttentionMessage(message, cancelable, withDefaultButton(null, action))

fun showAttentionMessage(fragment: BaseFragment, message: String?, configuration: DialogBuilder.() -> Unit) =
    fragment.showAttentionMessage(message, true, configuration)

fun Context.showAttentionResDialog(@StringRes messageRes: Int, actionOnClick: () -> Unit, cancelable: Boolean = true) =
    showAttentionResDialog(messageRes, cancelable, withDefaultButton(null, actionOnClick))

/** A wheel of [items] in a bottom sheet; [action] runs on cancel, [listener] gets the choice. */
fun <T : Any> showChildListDialog(fragment: BaseFragment, items: List<T>, selected: T?, action: () -> Unit, listener: (T?) -> Unit) =
    showChildListDialog(fragment, items, selected, action, object : OnClickDialogAction<T> {
        override fun onAction(cancel: Boolean, obj: T?) {
            // A cancel already reaches action; listener hears only a choice, which may be null.
            if (!cancel) listener(obj)
        }
    })

/**
 * Null views are skipped.
 */
fun show(vararg views: View?) = views.forEach { it?.show() }

fun hide(vararg views: View?) = views.forEach { it?.hide() }

fun invisible(vararg views: View?) = views.forEach { it?.invisible() }
