package com.norneno.domain.managers

import android.view.View
import android.view.ViewGroup
import app.widget.TextFieldHelpers
import candidate.CandidateInputModel
import com.norneno.presentation.base.view.titlelist.TitleListView
import form.BaseInputModel
import ru.NorneNo.EssentukiShawerma.R

/** The country flag of a form's phone row: a tap picks the phone format, after which the rows are rebuilt with its mask. */
class FlagListManager {

    /** Rows are added in the order of the models, so the phone row is the child at the phone model's place. */
    fun initManager(phone: BaseInputModel, list: TitleListView, onClick: () -> Unit) {
        val index = list.inputViews.keys.indexOfFirst { it.modelName == phone.modelName }
        // If the phone row is not found, the flag is left without a listener.
        val row = list.getChildAt(index) ?: return
        // Both the emoji and the icon open the list. Either may be absent from the row.
        listOf(R.id.title_list_item_emoji, R.id.title_list_item_icon).forEach { id ->
            row.findViewById<View>(id)?.setOnClickListener { onClick() }
        }
    }

    /** What to run once a format is picked: the typed values are kept and the rows rebuilt for the new mask. */
    fun getListener(
        phone: CandidateInputModel,
        list: TitleListView,
        onClick: () -> Unit,
        container: ViewGroup,
        inputViews: MutableMap<BaseInputModel, TextFieldHelpers>,
        formatIdProvider: () -> String?,
    ): () -> Unit = {
        val models = list.inputViews.map { (model, field) ->
            CandidateInputModel(model.modelName, field.getInputText(), model.type, model.required).also {
                // Only the phone row takes the picked format. Every row keeps its typed text,
                // because the fields are rebuilt from these models and the caller's map is then
                // refilled with the new fields.
                if (model.modelName == phone.modelName) it.phoneFormatId = formatIdProvider()
            }
        }
        list.setupFields(null, models, container)
        inputViews.clear()
        inputViews.putAll(list.inputViews)
        models.firstOrNull { it.modelName == phone.modelName }?.let { initManager(it, list, onClick) }
    }
}
