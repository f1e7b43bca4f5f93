/*
 * Supplies default field icons and validates a form's entered values, reporting only the first
 * problem found as a localized message. Validation walks the field map in its iteration order and
 * trims each value before checking it.
 */
package com.norneno.domain.managers

import android.util.Patterns
import androidx.annotation.DrawableRes
import app.bottomdialog.ResourceUtils
import app.widget.TextFieldHelpers
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.dto.textdata.TextDataModelName.*
import form.BaseInputModel
import ru.NorneNo.EssentukiShawerma.R

/** Knows the form fields: their default icons and how their input is checked. */
class TextDataManager {

    @DrawableRes
    fun getIcon(modelName: TextDataModelName): Int = when (modelName) {
        CLIENT_PHONE, CANDIDATE_PHONE, SENDER_PHONE_NUMBER, RECIPIENT_PHONE_NUMBER -> R.drawable.ic_telephone
        // Any other field gets 0, meaning no icon.
        CLIENT_REFERRAL_CODE -> R.drawable.ic_code
        else -> 0
    }

    /** The first problem with the entered [fields] as a message, or null when all are fine. */
    fun checkInputDataFields(fields: Map<BaseInputModel, TextFieldHelpers>, phoneRegex: String?): String? {
        for ((model, field) in fields) {
            // Whitespace-only input counts as empty.
            val text = field.getInputText().orEmpty().trim()
            val title = ResourceUtils.getString(model.modelName.hintResId)
            when {
                text.isEmpty() && model.required -> return ResourceUtils.getString(R.string.error_required_field).format(title)
                // Empty optional fields are skipped, so the format checks below only see filled
                // values.
                text.isEmpty() -> Unit
                // Without a phone regex, phones are not format-checked; otherwise the regex must
                // match the whole trimmed text.
                model.modelName in PHONES && phoneRegex != null && !Regex(phoneRegex).matches(text) ->
                    return ResourceUtils.getString(R.string.error_phone_format)
                model.modelName == CANDIDATE_EMAIL && !Patterns.EMAIL_ADDRESS.matcher(text).matches() ->
                    return ResourceUtils.getString(R.string.error_email)
            }
        }
        return null
    }

    private companion object {
        /**
         * The field names whose values are checked against the phone regex.
         */
        val PHONES = setOf(CLIENT_PHONE, CANDIDATE_PHONE, SENDER_PHONE_NUMBER, RECIPIENT_PHONE_NUMBER)
    }
}
