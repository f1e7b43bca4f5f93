/*
 * Builds, in code, a vertical pair: an edit field and a message line that stays hidden until a
 * message is set. The hint is derived from title and required together, so either setter
 * recomputes it. An optional PhoneWatcher is kept as the single phone-formatting listener:
 * setPhoneWatcher swaps it, and setValue can detach it around a set from code. setSwitchClick
 * turns the field into a tap target instead of a place to type.
 */
package com.norneno.presentation.base.view.inputView

import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import app.bottomdialog.setVisible
import app.options.PhoneWatcher
import com.norneno.presentation.base.view.base.BaseTextView

/** A titled text field with a message line under it. */
class TextInputView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    val editView: EditText = AppCompatEditText(context)
    private val messageView = BaseTextView(context)
    private var phoneWatcher: PhoneWatcher? = null
    private var title: String? = null
    private var required = false

    /**
     * Reads the current text on each access.
     */
    val textValue: String get() = editView.text.toString()

    init {
        orientation = VERTICAL
        addView(editView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(messageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        messageView.setVisible(false)
    }

    /** Sets the text; with [notify] false the phone mask does not reformat it. */
    fun setValue(value: String, notify: Boolean) {
        // Without the watcher, the text is stored exactly as given; it is added back afterwards so
        // typing is still formatted.
        if (!notify) phoneWatcher?.let { editView.removeTextChangedListener(it) }
        editView.setText(value)
        if (!notify) phoneWatcher?.let { editView.addTextChangedListener(it) }
    }

    fun setPhoneWatcher(watcher: PhoneWatcher?) {
        // The previous watcher is removed first, so two watchers never format the same text.
        phoneWatcher?.let { editView.removeTextChangedListener(it) }
        phoneWatcher = watcher
        watcher?.let { editView.addTextChangedListener(it) }
    }

    /** [inputType] 0 is plain text without suggestions; [multiLine] lets the text wrap. */
    fun setInputMode(inputType: Int, multiLine: Boolean) {
        // For example, 0 with multiLine gives TYPE_CLASS_TEXT | NO_SUGGESTIONS | MULTI_LINE; a
        // non-zero type is used as given.
        val type = if (inputType == 0) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS else inputType
        editView.inputType = if (multiLine) type or InputType.TYPE_TEXT_FLAG_MULTI_LINE else type
    }

    fun setEditTextFocusListener(listener: (Boolean) -> Unit) = editView.setOnFocusChangeListener { _, hasFocus -> listener(hasFocus) }

    fun setTitleHint(title: String?) {
        this.title = title
        // For example, title "Name" with required gives the hint "Name *"; a null title gives no
        // hint.
        editView.hint = if (required && title != null) "$title *" else title
    }

    fun setRequired(required: Boolean) {
        this.required = required
        // The hint is recomputed here, so the order of setRequired and setTitleHint does not
        // matter.
        setTitleHint(title)
    }

    fun showMessage(message: String?) {
        messageView.text = message
        // A null or empty message hides the line.
        messageView.setVisible(!message.isNullOrEmpty())
    }

    /** With a click the field is not typed into: a tap runs the click. */
    fun setSwitchClick(click: (() -> Unit)?) {
        // Without focus the keyboard does not open; passing null restores focusability and removes
        // the click listener.
        editView.isFocusable = click == null
        editView.isFocusableInTouchMode = click == null
        editView.setOnClickListener(click?.let { { _ -> it() } })
    }

    fun setTextValueBold(bold: Boolean) = editView.setTypeface(null, if (bold) Typeface.BOLD else Typeface.NORMAL)

    fun setTextColor(color: Int) = editView.setTextColor(color)

    /** Focuses the field; [toEnd] puts the cursor after the text, [selectAll] selects it. */
    fun requestInputFocus(toEnd: Boolean, selectAll: Boolean) {
        editView.requestFocus()
        // When both flags are set, selectAll wins.
        if (selectAll) editView.selectAll() else if (toEnd) editView.setSelection(editView.length())
    }
}
