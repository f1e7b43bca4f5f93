/*
 * Builds a vertical form from either display items or input models, one row per entry. Check box
 * types become plain CheckBoxes; other types become inflated title rows whose tap runs a click
 * callback or opens a string-list dialog. Each row is returned as a TextFieldHelpers, so callers
 * read its text through views and inputViews. Rows are also indexed by model name for the icon,
 * visibility, checkbox and list calls. Every rebuild starts with clear(), so each call replaces
 * the form rather than adding to it.
 */
package com.norneno.presentation.base.view.titlelist

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import app.bottomdialog.ResourceUtils
import app.bottomdialog.showStringListDialogFromView
import app.titlelist.TitleListHolder
import app.titlelist.TitleListItem
import app.widget.TextFieldHelpers
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.domain.managers.TextDataManager
import form.BaseInputModel
import input.InputViewType
import input.SpinnerSelectListener
import ru.NorneNo.EssentukiShawerma.R

/** A column of form rows: text fields, check boxes, lists to pick from and rows that open something. */
class TitleListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Linked maps keep entries in row order, so iterating them walks the form from top to bottom.
     */
    val views = LinkedHashMap<TitleListItem, TextFieldHelpers>()
    val inputViews = LinkedHashMap<BaseInputModel, TextFieldHelpers>()

    /**
     * Keyed by model name: a second row with the same name replaces the first here, so name
     * lookups reach only the last one.
     */
    private val holders = mutableMapOf<TextDataModelName, TitleListHolder>()
    private val checkBoxes = mutableMapOf<TextDataModelName, CheckBox>()
    /**
     * Each name's list is fetched from the creator once and kept. clear() does not empty this
     * cache, so it outlives setItems and setupFields, and a null from the creator is kept as an
     * empty list.
     */
    private val spinnerItems = mutableMapOf<TextDataModelName, List<String>>()
    private val dataManager = TextDataManager()
    private var clickListener: ((TextDataModelName) -> Unit)? = null
    private var itemsCreator: ((TextDataModelName) -> List<String>?)? = null
    private var listenerCreator: ((TextDataModelName) -> SpinnerSelectListener?)? = null

    init {
        orientation = VERTICAL
    }

    fun setClickListener(listener: (TextDataModelName) -> Unit) {
        clickListener = listener
    }

    fun setSpinnerItemsCreator(creator: (TextDataModelName) -> List<String>?) {
        itemsCreator = creator
    }

    fun setSpinnerListenerCreator(creator: (TextDataModelName) -> SpinnerSelectListener?) {
        listenerCreator = creator
    }

    /** Shows [items]; the header slot is unused. */
    fun setItems(header: Any?, items: List<TitleListItem>) {
        clear()
        // A row without a value shows the item's message instead.
        items.forEach { views[it] = addRow(it, it.getValue() ?: it.getMessage()) }
    }

    /** Builds rows for [models] into this view; [container] is where the form lives. */
    fun setupFields(header: Any?, models: List<BaseInputModel>, container: ViewGroup) {
        clear()
        models.forEach { model ->
            val item = object : TitleListItem {
                override val modelName = model.modelName
                override val title = ResourceUtils.getString(model.modelName.hintResId)
                override fun getInputViewType() = model.type
                override fun requiredModel() = model.required
            }
            // The same helper goes into both maps, so a model's row can be reached as an input
            // model or as a list item.
            inputViews[model] = addRow(item, model.value).also { views[item] = it }
        }
    }

    private fun clear() {
        removeAllViews()
        views.clear()
        inputViews.clear()
        holders.clear()
        checkBoxes.clear()
    }

    private fun addRow(item: TitleListItem, value: String?): TextFieldHelpers {
        val name = item.modelName
        if (item.getInputViewType() == InputViewType.CHECKBOX) {
            val box = CheckBox(context).apply {
                text = item.title
                isChecked = item.isCheckboxSelect()
            }
            addView(box)
            checkBoxes[name] = box
            return object : TextFieldHelpers {
                override fun setHint(hint: String?) = box.setText(hint)
                /**
                 * A check box row reads as "true" or "false".
                 */
                override fun getInputText() = box.isChecked.toString()
            }
        }
        // Inflated without attaching, so the row is added exactly once, by addView.
        val row = LayoutInflater.from(context).inflate(R.layout.list_item_title_list, this, false)
        addView(row)
        val holder = TitleListHolder(row)
        holder.bind(item, dataManager)
        holder.value = value.orEmpty()
        holders[name] = holder
        when (item.getInputViewType()) {
            InputViewType.CLICK, InputViewType.CLICK_NEW -> holder.inputView.setSwitchClick { clickListener?.invoke(name) }
            InputViewType.SPINNER -> holder.inputView.setSwitchClick { showSpinner(name) }
            InputViewType.TEXT -> holder.inputView.setSwitchClick {}
            else -> Unit
        }
        return object : TextFieldHelpers {
            // A click row shows what was picked for it (the candidate's birthday) as its value.
            override fun setHint(hint: String?) =
                if (item.getInputViewType() == InputViewType.CLICK) holder.value = hint.orEmpty() else holder.inputView.setTitleHint(hint)
            override fun getInputText() = holder.value
        }
    }

    private fun items(name: TextDataModelName) = spinnerItems.getOrPut(name) { itemsCreator?.invoke(name).orEmpty() }

    private fun showSpinner(name: TextDataModelName) {
        val items = items(name)
        // The dialog starts from the row's current value, and the picked string is turned back
        // into its index; with repeated strings, indexOf gives the first match.
        showStringListDialogFromView(items, holders[name]?.value) { selectSpinnerItem(items.indexOf(it), name) }
    }

    /** Picks the [index]-th list item of the row [name] and tells its listener. */
    fun selectSpinnerItem(index: Int, name: TextDataModelName) {
        // An index outside the list does nothing. With items ["A", "B"], index 1 sets the row to
        // "B" and calls onItemSelected("B", 1), while index 5 or -1 returns at once.
        val item = items(name).getOrNull(index) ?: return
        holders[name]?.value = item
        listenerCreator?.invoke(name)?.onItemSelected(item, index)
    }

    /**
     * False for names without a check box as well as for unchecked ones.
     */
    fun isChecked(name: TextDataModelName): Boolean = checkBoxes[name]?.isChecked == true

    fun setIcon(name: TextDataModelName, icon: Drawable) {
        holders[name]?.iconView?.setImageDrawable(icon)
    }

    fun setItemVisible(isVisible: Boolean, name: TextDataModelName) {
        holders[name]?.setVisible(isVisible)
        // A name can belong to a title row or to a check box, so both maps are tried.
        checkBoxes[name]?.visibility = if (isVisible) VISIBLE else GONE
    }
}
