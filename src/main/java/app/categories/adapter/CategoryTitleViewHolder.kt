/*
 * Holds a category section header and sets its text and whether it is visible.
 */
package app.categories.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.bottomdialog.setTextVisible
import com.norneno.presentation.base.view.base.BaseTextView
import ru.NorneNo.EssentukiShawerma.R

class CategoryTitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
	private val titleView: BaseTextView = itemView.findViewById(R.id.category_title)

	fun setTitle(title: String, showDivider: Boolean) {
		titleView.text = title
		// showDivider controls the title's own visibility, not a separate divider view.
		titleView.setTextVisible(showDivider)
	}
}
