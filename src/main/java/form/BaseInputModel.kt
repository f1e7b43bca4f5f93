package form

import com.norneno.data.dto.textdata.TextDataModelName
import input.InputViewType

/** One field of a form: what it holds, its start value, how it is edited and whether it must be filled. */
open class BaseInputModel(
    val modelName: TextDataModelName,
    val value: String?,
    val type: InputViewType,
    val required: Boolean,
)
