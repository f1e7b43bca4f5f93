/*
 * Adapts a list of bonus reports for a RecyclerView. The base list adapter supplies the items.
 * Each row is inflated from the bonus item layout, and binding passes the whole report to the
 * row's custom view.
 */
package bonus

import app.ui.loadmore.BaseListAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norneno.data.dto.bonuses.BonusReport
import com.norneno.presentation.feature.bonus.view.BonusItemView
import ru.NorneNo.EssentukiShawerma.R

class BonusReportAdapter : BaseListAdapter() {

    override fun bindItem(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as BonusReportViewHolder).bind(getItem(position) as BonusReport)
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BonusReportViewHolder {
        return BonusReportViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_bonus, parent, false))
    }

    class BonusReportViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The cast requires the inflated layout's root to be a BonusItemView; any other root
         * throws ClassCastException.
         */
        private val bonusItemView = itemView as BonusItemView

        fun bind(bonusReport: BonusReport) {
            bonusItemView.bind(bonusReport)
        }
    }
}
