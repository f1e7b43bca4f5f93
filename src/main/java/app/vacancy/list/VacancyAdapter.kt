/*
 * Shows a list of vacancies in a RecyclerView. setVacancies replaces the whole list and redraws
 * every row. onBindViewHolder hands the vacancy at a position to Holder.bind. Tapping a row passes
 * that vacancy to the listener set by setOnItemClickListener, which is read at tap time, so it may
 * be set before or after the list.
 */
package app.vacancy.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norneno.data.dto.vacancies.Vacancy
import com.norneno.presentation.base.view.WebImageView
import ru.NorneNo.EssentukiShawerma.R

/** One row per vacancy: picture, name and salary. */
class VacancyAdapter : RecyclerView.Adapter<VacancyAdapter.Holder>() {

    private var vacancies: List<Vacancy> = emptyList()
    private var onClick: ((Vacancy) -> Unit)? = null

    fun setOnItemClickListener(listener: (Vacancy) -> Unit) {
        onClick = listener
    }

    /**
     * The list is kept by reference, not copied. notifyDataSetChanged rebinds all rows without
     * diffing.
     */
    fun setVacancies(list: List<Vacancy>) {
        vacancies = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = vacancies.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_vacancy, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(vacancies[position])

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        private val image = view.findViewById<WebImageView>(R.id.vacancy_item_image)
        private val name = view.findViewById<TextView>(R.id.vacancy_item_name)
        private val salary = view.findViewById<TextView>(R.id.vacancy_item_salary)

        fun bind(vacancy: Vacancy) {
            image.setImage(vacancy.image, crop = true)
            name.text = vacancy.name
            // With no salary the text is set to null, which clears any value left from another
            // vacancy bound earlier to this recycled row.
            salary.text = vacancy.salary?.let { itemView.context.getString(R.string.vacancy_salary_from, it) }
            // With no listener set, the tap does nothing.
            itemView.setOnClickListener { onClick?.invoke(vacancy) }
        }
    }
}
