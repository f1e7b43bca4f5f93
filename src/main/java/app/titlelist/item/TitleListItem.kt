/*
 * Implements the title-list row contract as a fixed text row whose title is the model name's hint
 * string, shown as text rather than as an input.
 */
package app.titlelist.item

import app.bottomdialog.ResourceUtils
import com.norneno.data.dto.textdata.TextDataModelName
import input.InputViewType

/** A read-only row: the field's title over its value. */
class TitleListItem(override val modelName: TextDataModelName, private val text: String) : app.titlelist.TitleListItem {
    override val title: String get() = ResourceUtils.getString(modelName.hintResId)

    override fun getInputViewType() = InputViewType.TEXT

    override fun getValue(): String = text
}
