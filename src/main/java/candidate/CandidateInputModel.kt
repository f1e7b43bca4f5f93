/*
 * Holds a candidate form's input model, which adds a phone format id to the base input model, and
 * the education levels with their title strings.
 */
package candidate

import androidx.annotation.StringRes
import com.norneno.data.dto.textdata.TextDataModelName
import form.BaseInputModel
import input.InputViewType
import ru.NorneNo.EssentukiShawerma.R

class CandidateInputModel(modelName: TextDataModelName, value: String?, type: InputViewType, required: Boolean) :
    BaseInputModel(modelName, value, type, required) {
    /**
     * Null until set; it is not passed through the constructor.
     */
    var phoneFormatId: String? = null
}

enum class Education(@StringRes val titleRes: Int) {
    SECONDARY(R.string.education_secondary),
    VOCATIONAL(R.string.education_vocational),
    HIGHER(R.string.education_higher),
}
