/*
 * Wraps the app's dialog calls so that each dialog ends up with at least one button.
 * withDefaultButton builds the configuration that the action-taking helpers pass on: the caller's
 * configuration runs first, then a standard button is added only if the builder still has none.
 * Where two action parameters exist, the first non-null one is used. DialogExt repeats some
 * helpers with the fragment or context passed as an argument.
 */
package app.bottomdialog

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import app.ui.base.BaseFragment
import ui.dialog.DialogBuilder
import ui.dialog.addStandardButton

/** Applies [configuration]; when it adds no button, one standard button runs [action]. */
internal fun withDefaultButton(configuration: (DialogBuilder.() -> Unit)?, action: (() -> Unit)?): DialogBuilder.() -> Unit = {
    configuration?.invoke(this)
    if (buttons.isEmpty()) addStandardButton { action?.invoke() }
}

/**
 * Cancelable by default. With neither action nor configuration, the dialog still gets one standard
 * button whose click runs nothing.
 */
fun Context.showDialogDefaults(
    title: String?,
    message: String?,
    cancelable: Boolean = true,
    action: (() -> Unit)? = null,
    configuration: (DialogBuilder.() -> Unit)? = null
) = showDialog(title, message, cancelable, configuration = withDefaultButton(configuration, action))

/**
 * action wins over onConfirm when both are given. Passing only onConfirm makes it the action of
 * the default button.
 */
fun Context.showAttentionTextDialogDefaults(
    title: String?,
    cancelable: Boolean = true,
    action: (() -> Unit)? = null,
    onConfirm: (() -> Unit)? = null,
    configuration: (DialogBuilder.() -> Unit)? = null
) = showAttentionTextDialog(title, cancelable, withDefaultButton(configuration, action ?: onConfirm))

/**
 * The dialog is always cancelable here. action wins over listener.
 */
fun Context.showAttentionResDialogDefaults(
    @StringRes messageRes: Int,
    action: (() -> Unit)? = null,
    listener: (() -> Unit)? = null,
    configuration: (DialogBuilder.() -> Unit)? = null
) = showAttentionResDialog(messageRes, true, withDefaultButton(configuration, action ?: listener))

fun Context.showAttentionDialogDefaults(@StringRes messageRes: Int, action: () -> Unit) =
    showAttentionResDialogDefaults(messageRes, action)

/**
 * acceptAction wins over onConfirm. A configuration that adds any button suppresses both.
 */
fun BaseFragment.showAttentionMessageDefaults(
    message: String?,
    acceptAction: (() -> Unit)? = null,
    onConfirm: (() -> Unit)? = null,
    configuration: (DialogBuilder.() -> Unit)? = null
) = showAttentionMessage(message, true, withDefaultButton(configuration, acceptAction ?: onConfirm))

/**
 * No configuration is passed, so the default button is always added and runs acceptAction.
 */
fun BaseFragment.showAttentionFragmentDialogDefaults(@StringRes messageRes: Int, acceptAction: () -> Unit) =
    showAttentionFragmentDialog(messageRes, true, withDefaultButton(null, acceptAction))

fun BaseFragment.showErrorDialogDefaults() = showErrorDialog()

fun Context.showErrorDialogDefaults() = showErrorDialog()

/** Shows [view] in a bottom sheet of this fragment; a view shown before is moved over. */
fun BaseFragment.showPopup(view: View) = showChildBottomDialog(view)

/** The dialog helpers under one name, for callers that pass the fragment or context explicitly. */
object DialogExt {
    fun showErrorDialog(fragment: BaseFragment) = fragment.showErrorDialog()

    fun showAttentionMessage(fragment: BaseFragment, message: String?, configuration: (DialogBuilder.() -> Unit)? = null) =
        fragment.showAttentionMessage(message, true, configuration)

    fun showAttentionFragmentDialog(
        fragment: BaseFragment,
        @StringRes messageRes: Int,
        cancelable: Boolean,
        configuration: (DialogBuilder.() -> Unit)?
    ) = fragment.showAttentionFragmentDialog(messageRes, cancelable, configuration)

    // The message is passed as the title argument, and the callback becomes the action of the
    // default button.
    fun showAttentionTextDialogDefaults(context: Context, message: String?, callback: () -> Unit) =
        context.showAttentionTextDialogDefaults(message, action = callback)
}

fun BaseFragment.injectComponent() = app.options.FragmentInjector.inject(this)
