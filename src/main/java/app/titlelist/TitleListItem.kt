package app.titlelist

import com.norneno.data.dto.TextDataType
import com.norneno.data.dto.textdata.TextDataModelName
import input.InputViewType

/** One row of a title list: a titled field and how it looks. */
interface TitleListItem {
    /**
     * Only modelName and title lack defaults, so a row overrides just what differs.
     */
    val modelName: TextDataModelName
    val title: String

    /** 0 takes the field's default icon. */
    val icon: Int get() = 0
    val phoneFormatId: String? get() = null

    fun getMessage(): String? = null

    fun getInputViewType(): InputViewType = InputViewType.EDIT

    /** The text the row starts with. */
    fun getValue(): String? = null
    fun isCheckboxSelect(): Boolean = false
    fun textDataType(): TextDataType? = null
    fun forcePhoneMask(): Boolean = false

    /** A row with a switch click is not typed into: a tap runs the click. */
    fun switchClick(): (() -> Unit)? = null
    fun requiredModel(): Boolean = false
    fun textValueBold(): Boolean? = null

    /** 0 keeps the default text colour. */
    fun textColor(): Int = 0
    fun isVisible(): Boolean = true
}
