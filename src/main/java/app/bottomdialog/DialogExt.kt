package app.bottomdialog

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import analytics.DialogAnalytics
import com.norneno.data.dto.DialogModel
import com.norneno.data.pref.SettingsPref
import ui.dialog.DialogBuilder
import ui.dialog.addButton
import ui.dialog.addStandardButton
import app.options.DrawableFactory
import host.Router
import ru.NorneNo.EssentukiShawerma.R
import app.ui.base.BaseFragment

private fun applyDialogWidth(width: DialogBuilder.DialogWidth, container: View) {
    if (width == DialogBuilder.DialogWidth.WIDTH_SMALL) {
        container.setWidth(getDimenPixels(R.dimen.dialog_width))
    } else {
        // Full-width dialogs keep a spacing_big gap on both sides of the screen.
        container.setWidth(getScreenWidth(container.context) - getDimenPixels(R.dimen.spacing_big) * 2)
    }
}

fun addDialogButtons(
        container: ViewGroup,
        items: List<DialogModel>,
        standardButtonAction: () -> Unit
): Int {
    val lastIndex = items.size - 1
    val buttonSize = getDimenPixels(R.dimen.dialog_button_height)
    val buttonMarginBottom = getDimenPixels(R.dimen.dialog_button_margin_bottom)

    var buttonsSize = 0

    items.forEachIndexed { index, button ->
        container.addDialogButton(button, index == lastIndex, standardButtonAction)
        // Each button adds its height, and every button but the last adds its bottom margin.
        // Example: 3 buttons of height 48 and margin 8 give 3*48 + 2*8 = 160.
        buttonsSize = buttonsSize + buttonSize

        if (index != lastIndex) {
            buttonsSize = buttonsSize + buttonMarginBottom
        }
    }
    // The total is used by buildDialog as the content container's bottom margin, so content stays
    // clear of the button block; an empty list gives 0.
    return buttonsSize
}

private fun ViewGroup.addDialogButton(
        button: DialogModel,
        isLast: Boolean,
        afterButtonAction: () -> Unit
) {
    (LayoutInflater.from(context).inflate(R.layout.custom_dialog_button, this, false) as Button).apply {
        text = button.title
        tag = button.tag
        setOnClickListener {
            DialogAnalytics.logButtonClick(buttonTitle = button.title)
            button.clickListener?.invoke()
            // The click listener always runs; the dialog is dismissed only when the model asks for
            // it.
            if (button.dismissDialog) {
                afterButtonAction()
            }
        }
        // The last button loses its bottom margin so the block height matches the total computed
        // in addDialogButtons.
        if (isLast) {
            (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = 0
        }
    }.let(::addView)
}

fun Context.createViewDialog(
        title: String? = null,
        additionView: View? = null,
        cancelable: Boolean = true,
        configuration: (DialogBuilder.() -> Unit)? = null
): AlertDialog {
    return buildDialog(title, null, cancelable, additionView, configuration)
}

fun Context.createDialog(
        title: String? = null,
        message: String? = null,
        cancelable: Boolean = true,
        additionView: View? = null,
        configuration: (DialogBuilder.() -> Unit)? = null
): AlertDialog {
    return buildDialog(title, message, cancelable, additionView, configuration)
}

/**
 * Ключ диалога, по которому отслеживаются уже показанные диалоги
 */
private fun dialogKey(title: String?, message: String?, additionView: View?): Int {
    // "hash += hash * 31 + x" adds the previous hash on top of hash * 31, so each step multiplies
    // by 32, not 31; Int overflow wraps silently. Null parts contribute 0, so a null message and
    // an empty message give the same key.
    var hash = 0
    hash += hash * 31 + (title?.hashCode() ?: 0)
    hash += hash * 31 + (message?.hashCode() ?: 0)
    hash += hash * 31 + (additionView?.hashCode() ?: 0)
    return hash
}

private fun Context.buildDialog(
        title: String?,
        message: String?,
        cancelable: Boolean,
        additionView: View?,
        configuration: (DialogBuilder.() -> Unit)?
): AlertDialog {
    val dialogBuilder = AlertDialog.Builder(this, R.style.MainDialog)
    val view = LayoutInflater.from(this).inflate(R.layout.custom_dialog_view, null, false)
    dialogBuilder.setView(view)
    dialogBuilder.setCancelable(cancelable)
    val dialog = dialogBuilder.create()

    val container = view.findViewById<ViewGroup>(R.id.custom_dialog_container)
    container.background = DrawableFactory.createBackgroundDrawable(this)

    val titleView = view.findViewById<TextView>(R.id.custom_dialog_title)
    if (title != null) {
        titleView.text = title
    }
    // With neither title nor message the title is hidden; with only a message, the platform's
    // default alert title is shown instead.
    if (title.isNullOrEmpty() && message.isNullOrEmpty()) {
        titleView.gone()
    } else if (title.isNullOrEmpty() && !message.isNullOrEmpty()) {
        titleView.text = string(android.R.string.dialog_alert_title)
    }

    val builder = DialogBuilder()
    configuration?.invoke(builder)
    val buttons = builder.buttons
    val width = builder.width
    applyDialogWidth(width, container)
    // Width is applied again on every layout change, so a rotation or resize recomputes it from
    // the current screen width.
    view.onLayoutChanged { applyDialogWidth(width, container) }

    val contentContainer = view.findViewById<ViewGroup>(R.id.custom_dialog_content_container)
    if (additionView != null) {
        // The view is detached from any previous parent first, because addView throws for a view
        // that already has one.
        additionView.removeFromParent()
        contentContainer.addView(additionView)
        val bottomMargin = if (buttons.isNotNullOrEmpty()) dimenSize(R.dimen.spacing_big) else 0
        // Margins are added only next to a visible title or a non-empty button list, so no gap is
        // left next to a missing part.
        val topMargin = if (titleView.isViewVisible()) dimenSize(R.dimen.spacing_big) else 0
        (additionView.layoutParams as ViewGroup.MarginLayoutParams?)?.bottomMargin = bottomMargin
        (additionView.layoutParams as ViewGroup.MarginLayoutParams?)?.topMargin = topMargin
    }

    val messageView = view.findViewById<TextView>(R.id.custom_dialog_message)
    if (message.isNullOrEmpty()) {
        messageView.gone()
    } else {
        messageView.text = message
    }
    messageView.gravity = builder.messageGravity

    val buttonContainer = view.findViewById<ViewGroup>(R.id.custom_dialog_button_container)
    (contentContainer.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin =
            addDialogButtons(buttonContainer, buttons) { dialog.dismiss() }

    // The builder runs after create(), so buttons and width come from the configuration lambda
    // before they are laid out.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    // A transparent window lets the container's own background drawable define the dialog's shape.
    dialog.window?.setBackgroundDrawableResource(R.color.transparent)
    return dialog
}

/**
 * Отобразить диалог с заданным контентом:
 *      Возможно указать как только заголовок или только тело диалога, так и оба этих параметра
 *      Кнопки диалога задаются через [DialogBuilder]
 *      Опционально можно передать [View], котроый будет помещен в контейнер контента диалога
 *      При отсутствии тела диалога оно скрывается, при отсутствии и заголовка, и тела скрывается также заголовок
 *      Если activity завершается или уничтожена, диалог не показывается
 *
 * @param title - заголовок диалога, опциональный параметр
 * @param message - тело диалога, опциональный параметр
 * @param cancelable - укзаывает можно ли будет закрыть диалог
 * @param additionView - дополнительный [View] диалога, опциональный параметр
 * @param configuration - [DialogBuilder] - конфигуратор контента диалога, в нем можно указать кнопки действий диалога, их заголовки и поведение
 */
fun Context.showDialog(
        title: String? = null,
        message: String? = null,
        cancelable: Boolean = true,
        additionView: View? = null,
        configuration: (DialogBuilder.() -> Unit)? = null
) {
    // In screenshot mode no dialog is shown or logged.
    if (SettingsPref.isScreenshotMode) {
        return
    }

    // Showing a dialog on a finishing or destroyed Activity can throw, so those calls are skipped.
    if (this is Activity && (isFinishing || isDestroyed)) {
        return
    }

    DialogAnalytics.logDialogShown(dialogTitle = title, dialogMessage = message)

    buildDialog(
            title = title,
            message = message,
            cancelable = cancelable,
            additionView = additionView,
            configuration = configuration
    )
            .show()
}

/**
 * Отобразить диалог с заданным контентом:
 *      Включает в себя заголовок с текстом заданным в ресурсах R.string.general_attention
 *      Возможно передать дополнительное тело диалога
 *      При отсутствии тела диалога, его текст содержимого он не отображает
 *
 * @param message - тело диалога, опциональный параметр
 * @param cancelable - укзаывает можно ли будет закрыть диалог
 * @param configuration - [DialogBuilder] - конфигуратор контента диалога, в нем можно указать кнопки действий диалога, их заголовки и поведение
 */

fun Context.showAttentionTextDialog(
        message: String? = null,
        cancelable: Boolean = true,
        configuration: (DialogBuilder.() -> Unit)? = null
) {
    showDialog(
            title = string(R.string.general_attention),
            message = message,
            cancelable = cancelable,
            configuration = configuration
    )
}

/**
 * Отобразить диалог с заголовком R.string.general_attention и телом из строкового ресурса
 */
fun Context.showAttentionResDialog(
        @StringRes messageRes: Int? = null,
        cancelable: Boolean = true,
        configuration: (DialogBuilder.() -> Unit)? = null
) {
    showDialog(
            title = string(R.string.general_attention),
            message = messageRes?.let { string(it) },
            cancelable = cancelable,
            configuration = configuration
    )
}

/**
 * Отобразить диалог с заданным контентом:
 *      Включает в себя заголовок с текстом заданным в ресурсах R.string.general_attention
 *      Возможно передать дополнительное тело диалога
 *      При отсутствии тела диалога, его текст содержимого он не отображает
 *      Диалог с тем же содержимым не показывается повторно, пока открыт предыдущий
 *      Если диалог не может быть показан, ошибка только логируется, без аварийного завершения приложения
 *
 * @param messageRes - тело диалога, опциональный параметр
 * @param cancelable - укзаывает можно ли будет закрыть диалог
 * @param configuration - [DialogBuilder] - конфигуратор контента диалога, в нем можно указать кнопки действий диалога, их заголовки и поведение
 */
fun Context.showAttentionDialog(
        @StringRes messageRes: Int? = null,
        cancelable: Boolean = true,
        configuration: (DialogBuilder.() -> Unit)? = null
) {
    if (SettingsPref.isScreenshotMode) {
        return
    }

    // A null resource becomes "", which gives the same key as any other call with no message.
    val messageText: String = messageRes?.let { string(messageRes) } ?: ""
    val dialogKeyHash = dialogKey(string(R.string.general_attention), messageText, null)
    // The key is built from the unformatted resource text, so two calls with the same resource but
    // different args share one key and the second is dropped while the first is open.
    if (shownDialogKeys.contains(dialogKeyHash)) return

    // Unlike showDialog, a non-Activity context (such as an application context) never shows this
    // dialog.
    if (this !is Activity || this.isFinishing || this.isDestroyed) {
        return
    }

    createDialog(
            title = string(R.string.general_attention),
            message = messageRes?.let { string(it) },
            cancelable = cancelable,
            configuration = configuration
    ).apply {
        // Both dismiss and cancel remove the key, so the same content can be shown again once this
        // dialog closes by any path.
        setOnDismissListener { shownDialogKeys.remove(dialogKeyHash) }
        setOnCancelListener { shownDialogKeys.remove(dialogKeyHash) }
        try {
            show()
            // The key is added only after show() returns, so a dialog that throws on show never
            // blocks later dialogs with the same content.
            shownDialogKeys.add(dialogKeyHash)
            forgetKeyOnDestroy(this@showAttentionDialog, dialogKeyHash)
        } catch (e: Throwable) {
            Log.e("DialogExt", e.message ?: "dialog.show()")
        }
    }
}

fun BaseFragment.showAttentionFragmentDialog(
        @StringRes messageRes: Int? = null,
        cancelable: Boolean = true,
        configuration: (DialogBuilder.() -> Unit)? = null
) {
    // Stays null when no resource is given, so the dialog has a title and no message.
    var messageText: String? = null

    messageRes?.let {
        messageText = string(messageRes)
    }

    context.showDialog(
            title = string(R.string.general_attention),
            message = messageText,
            cancelable = cancelable,
            configuration = configuration
    )
}

fun BaseFragment.showAttentionMessage(
        message: String? = null,
        cancelable: Boolean = true,
        configuration: (DialogBuilder.() -> Unit)? = null
) {

    context.showDialog(
            title = string(R.string.general_attention),
            message = message,
            cancelable = cancelable,
            configuration = configuration
    )
}


fun BaseFragment.showTitledDialog(
        title: String,
        message: String,
        cancelable: Boolean = true,
        configuration: (DialogBuilder.() -> Unit)? = null
) {


    context.showDialog(
            title = title,
            message = message,
            cancelable = cancelable,
            configuration = configuration
    )
}

fun BaseFragment.showErrorDialog(
    @StringRes messageRes: Int? = null
) {
    context.showErrorDialog(messageRes)
}

fun Context.showErrorDialog(
    @StringRes messageRes: Int? = null
) {
    // Falls back to the shop-closed message when no resource is given.
    showAttentionResDialog(messageRes ?: R.string.error_shop_closed) {
        val context = this@showErrorDialog
        // The schedule button is added only when the context can navigate; the standard button
        // only dismisses.
        if (context is Router) {
            this.addButton(
                text = R.string.about_schedule,
                action = { context.openAboutSchedule() }
            )
        }
        this.addStandardButton(action = {})
    }
}

/**
 * Ключи открытых диалогов, чтобы не показывать одинаковые диалоги повторно
 */
private val shownDialogKeys = ArrayList<Int>()
/**
 * Отобразить диалог с заданным контентом:
 *      Включает в себя заголовок с текстом заданным в ресурсах R.string.general_attention
 *      Возможно передать дополнительное тело диалога
 *      При отсутствии тела диалога диалог не показывается
 *      Диалог с тем же содержимым не показывается повторно, пока открыт предыдущий
 *
 * @param messageRes ресурс строки, которая будет отображена в теле диалога, опциональный параметр
 * @param args аргументы которые необходимо подставить в форматируемую строку messageRes
 * @param cancelable укзаывает можно ли будет закрыть диалог
 * @param configuration [DialogBuilder] - конфигуратор контента диалога, в нем можно указать кнопки действий диалога, их заголовки и поведение
 */
fun Context.showFormattedAttentionDialog(
    @StringRes messageRes: Int? = null,
    args: String? = null,
    cancelable: Boolean = true,
    configuration: (DialogBuilder.() -> Unit)? = null
) {
    if (SettingsPref.isScreenshotMode) {
        return
    }

    val messageText: String = messageRes?.let { string(messageRes) } ?: ""
    val dialogKeyHash = dialogKey(string(R.string.general_attention), messageText, null)
    // The key is built from the unformatted resource text, so calls with the same resource but
    // different args count as the same dialog while one is open.
    if (shownDialogKeys.contains(dialogKeyHash)) return

    if (this !is Activity || this.isFinishing || this.isDestroyed) {
        return
    }

    // Checked after the duplicate test, so a null resource returns silently and never reaches
    // String.format.
    if (messageRes == null) return
    
    // Only one argument is passed to the format string; a null args value is formatted as "null"
    // by %s.
    val formattedMessageText = String.format(string(messageRes), args)
    createDialog(
        title = string(R.string.general_attention),
        message = formattedMessageText,
        cancelable = cancelable,
        configuration = configuration
    ).apply {
        setOnDismissListener { shownDialogKeys.remove(dialogKeyHash) }
        setOnCancelListener { shownDialogKeys.remove(dialogKeyHash) }
        // show() here has no try/catch, unlike showAttentionDialog, so a failure to show
        // propagates to the caller and the key is never added.
        show()
        shownDialogKeys.add(dialogKeyHash)
        forgetKeyOnDestroy(this@showFormattedAttentionDialog, dialogKeyHash)
    }
}

/**
 * An activity destroyed with the dialog open (a rotation, say) fires neither listener, so its
 * destruction drops the key too.
 */
private fun forgetKeyOnDestroy(activity: Context, dialogKeyHash: Int) {
    (activity as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) shownDialogKeys.remove(dialogKeyHash)
    })
}
