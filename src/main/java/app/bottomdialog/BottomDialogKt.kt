/*
 * Builds bottom-sheet dialogs for activities, fragments and views by handing a content view to
 * BottomDialog, either with an optional hide button or with a BottomPicker list. Each list helper
 * creates the dialog first so the picker's callbacks can dismiss it, fills the picker, then shows
 * the dialog under the tag "BottomDialog". The View helpers forward to the activity helpers.
 */
package app.bottomdialog

import android.view.View
import app.activity.BaseActivity
import app.ui.base.BaseFragment
import app.widget.BottomPicker
import com.norneno.presentation.base.bottomDialog.BottomDialog
import ru.NorneNo.EssentukiShawerma.R
import ui.dialog.DialogBuilder
import ui.dialog.addButton

fun BaseActivity.createBottomDialog(
    contentView: View,
    showHideButton: Boolean = true,
    cancelable: Boolean = false,
    hideText: String? = null,
    onHide: (() -> Unit)? = null
) = BottomDialog.createDialog(
    contentView,
    this,
    cancelable,
    {
        // The button is added only when showHideButton is true, and its label falls back to the
        // general_hide string when hideText is null. onHide runs only if one is given.
        if (showHideButton) addButton(
            hideText ?: resString(R.string.general_hide),
            action = { onHide?.invoke() }
        )
    }
)

fun BaseActivity.showBottomDialog(
    contentView: View,
    builderOps: (DialogBuilder.() -> Unit)?
) = BottomDialog.showDialog(
    contentView,
    supportFragmentManager,
    this,
    false,
    builderOps
)

fun BaseFragment.showChildBottomDialog(
    contentView: View,
    text: String? = null,
    onHide: (() -> Unit)? = null
) = BottomDialog.showDialog(
    contentView,
    childFragmentManager,
    viewLifecycleOwner,
    false,
    {
        addButton(
            text ?: resString(R.string.general_hide),
            action = { onHide?.invoke() }
        )
    }
)

fun BaseActivity.showListDialog(
    items: List<Any>,
    selected: Any?,
    transform: (Any) -> Any,
    listener: (Any) -> Unit
) {
    val picker = BottomPicker(this)
    // Created cancelable, with no builder operations; the picker's own callbacks close it.
    val dialog = BottomDialog.createDialog(picker, this, true, null)
    picker.showPicker(
        items,
        selected,
        { "${transform(it)}" },
        { dialog.dismissSafe() },
        {
            // The chosen item reaches the listener before the dialog is dismissed.
            listener(it!!)
            dialog.dismissSafe()
        }
    )
    dialog.show(supportFragmentManager, "BottomDialog")
}

/**
 * Does nothing when the view's context is not a BaseActivity.
 */
fun View.showListDialogFromView(
    items: List<Any>,
    selected: Any?,
    transform: (Any) -> Any,
    listener: (Any) -> Unit
) {
    (context as? BaseActivity)?.showListDialog(
        items,
        selected,
        transform,
        listener
    )
}

fun BaseActivity.showStringListDialog(
    items: List<Any?>,
    selected: String?,
    listener: (String) -> Unit
) {
    val picker = BottomPicker(this)
    val dialog = BottomDialog.createDialog(picker, this, true, null)
    // Items become strings first, so a null item is shown as "null", and the listener gets the
    // string form of the chosen entry.
    picker.showStrings(
        items.map { "$it" },
        selected,
        { dialog.dismissSafe() },
        {
            listener("$it")
            dialog.dismissSafe()
        }
    )
    dialog.show(supportFragmentManager, "BottomDialog")
}

fun View.showStringListDialogFromView(
    items: List<Any?>,
    selected: String?,
    listener: (String) -> Unit
) {
    (context as? BaseActivity)?.showStringListDialog(items, selected, listener)
}

fun BaseFragment.showChildListDialog(
    items: List<Any>,
    selected: Any?,
    transform: (Any) -> Any,
    listener: (Any) -> Unit
) {
    val picker = BottomPicker(context)
    val dialog = BottomDialog.createDialog(picker, this, true, null)
    // Uses showWithoutDegree and shows the dialog through this fragment's child fragment manager.
    picker.showWithoutDegree(
        items,
        selected,
        { "${transform(it)}" },
        { dialog.dismissSafe() },
        {
            listener(it!!)
            dialog.dismissSafe()
        }
    )
    dialog.show(childFragmentManager, "BottomDialog")
}
