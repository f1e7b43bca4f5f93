/*
 * Turns a Vacancy into a new TitleListView and appends it to the given container. Each non-null
 * field becomes one item, in a fixed order, with the salary last as a formatted string.
 */
package app.vacancy.view

import android.view.View
import android.view.ViewGroup
import app.bottomdialog.PriceFormatter
import app.bottomdialog.ResourceUtils
import app.titlelist.item.TitleListItem
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.dto.vacancies.Vacancy
import com.norneno.presentation.base.view.titlelist.TitleListView
import ru.NorneNo.EssentukiShawerma.R

class VacancyListBuilder {

    /**
     * Null values are skipped, but empty strings are still added.
     */
    private fun addItem(modelName: TextDataModelName,
                        value: String?,
                        list: MutableList<TitleListItem>) {

        if (value != null) {
            list.add(TitleListItem(modelName, value))
        }
    }

    fun bindVacancy(vacancy: Vacancy, container: ViewGroup) {
        val ctx = container.context
        val listView = TitleListView(ctx)

        val items = mutableListOf<TitleListItem>()

        addItem(TextDataModelName.VACANCY_NAME, vacancy.name, items)
        addItem(TextDataModelName.VACANCY_DESCRIPTION, vacancy.description, items)
        addItem(TextDataModelName.VACANCY_CAUSE, vacancy.cause, items)
        // The count becomes text only when present, so a null count adds no row.
        addItem(TextDataModelName.VACANCY_COUNT, vacancy.count?.toString(), items)
        addItem(TextDataModelName.VACANCY_REQUIREMENTS, vacancy.requirements, items)
        addItem(TextDataModelName.VACANCY_DUTIES, vacancy.duties, items)
        addItem(TextDataModelName.VACANCY_CONDITIONS, vacancy.conditions, items)

        if (!vacancy.salary.isNullOrEmpty()) {
            // A salary that does not parse as a number falls back to "0" before it goes into the
            // template.
            val salary = vacancy.salary?.toDoubleOrNull()?.let { PriceFormatter.formatPrice(it) } ?: "0"

            addItem(TextDataModelName.VACANCY_SALARY, String.format(ResourceUtils.getString(R.string.vacancy_salary_from), salary), items)
        }

        listView.setItems(null, items)
        // A fresh id is generated each call, so binding twice appends two separate lists.
        listView.id = View.generateViewId()

        container.addView(listView)
    }
}
