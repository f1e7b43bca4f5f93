package com.norneno.presentation.feature.bonus.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.norneno.data.dto.bonuses.BonusReport
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.managers.BonusIconManager
import ru.NorneNo.EssentukiShawerma.R

/** One row of the bonus history: icon by type, description, date and the signed amount. */
class BonusItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    fun bind(report: BonusReport) {
        findViewById<ImageView>(R.id.bonusIcon).setImageResource(BonusIconManager.getBonusIcon(report.type, SettingsPref.activityField))
        findViewById<TextView>(R.id.bonusTitle).text = report.description
        findViewById<TextView>(R.id.bonusDate).text = report.date
        // 15 shows as "+15", while -15 and 0 show as they are, because negative numbers already
        // carry their sign.
        findViewById<TextView>(R.id.bonusAmount).text = if (report.amount > 0) "+${report.amount}" else report.amount.toString()
    }
}
