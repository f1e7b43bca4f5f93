package app.options

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.EditText
import com.norneno.data.dto.locations.PhoneFormat

/** Keeps a phone field in its format's mask, e.g. "+7 (###) ###-##-##", where each # is a digit. */
class PhoneWatcher(private val mask: String, private val editText: EditText) : TextWatcher {

    /**
     * Text before the first #, e.g. "+7 (".
     */
    private val prefix = mask.substringBefore(DIGIT)
    private var digits = ""
    private var selfChange = false

    /** The digits typed into the mask, or null when there are none. */
    fun unmaskedText(): String? = digits.ifEmpty { null }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable) {
        if (selfChange) return
        val text = s.toString()
        // If the prefix was edited away, a pasted "+79001234567" loses "+7" rather than its first
        // digits.
        val typed = if (text.startsWith(prefix)) text.removePrefix(prefix) else text.removePrefix(prefix.filter { it.isDigit() || it == '+' })
        // At most as many digits as the mask has # marks, ten in the example.
        digits = typed.filter { it.isDigit() }.take(mask.count { it == DIGIT })
        val formatted = StringBuilder(prefix)
        var next = 0
        for (c in mask.substring(prefix.length)) {
            // Stops after the last digit, so "900" shows as "+7 (900" with no trailing separator.
            if (next == digits.length) break
            formatted.append(if (c == DIGIT) digits[next++] else c)
        }
        // replace fires afterTextChanged again; the flag keeps that call from reformatting.
        selfChange = true
        s.replace(0, s.length, formatted)
        selfChange = false
        editText.setSelection(editText.length())
    }

    private companion object {
        const val DIGIT = '#'
    }
}

object PhoneMaskBinder {
    /** A watcher for [format]'s mask on [editText]; null when the format has no mask. */
    fun createWatcher(format: PhoneFormat?, editText: EditText): PhoneWatcher? =
        format?.mask?.takeIf { it.isNotEmpty() }?.let { PhoneWatcher(it, editText) }
}

object EditTextFormatter {
    fun setTextAllCaps(editText: EditText) {
        editText.filters = editText.filters + InputFilter.AllCaps()
    }
}
