/*
 * A row of up to three text parts that shows a duration, given in minutes, as days, hours and
 * minutes with short unit labels. setTotalMinutes splits the total, picks which parts to show and
 * fills them in. Parts whose value is zero are hidden, except in the minutes-only case.
 */
package app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.bottomdialog.ResourceUtils
import app.bottomdialog.bindView
import app.bottomdialog.setVisible
import com.norneno.presentation.base.view.base.BaseTextView
import ru.NorneNo.EssentukiShawerma.R

class TimeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

	private val first: BaseTextView by bindView(R.id.time_first)
	private val second: BaseTextView by bindView(R.id.time_second)
	private val third: BaseTextView by bindView(R.id.time_third)

	init {
		View.inflate(context, R.layout.item_notification_time, this)
	}

	private fun setPartsVisible(firstVisible: Boolean, secondVisible: Boolean, thirdVisible: Boolean) {
		first.setVisible(firstVisible)
		second.setVisible(secondVisible)
		third.setVisible(thirdVisible)
	}

	/**
	 * Joins the number and the unit text with a space between them.
	 */
	private fun formatPart(value: Int, unitResId: Int): String {
		return "$value ${ResourceUtils.getString(unitResId)}"
	}

	fun setTotalMinutes(totalMinutes: Int) {
		// Split the total minutes into days, hours and remaining minutes
		val days = totalMinutes / (60 * 24)
		// Worked example: 1565 minutes gives days 1 (1440), then hours 125 / 60 = 2.
		val hours = (totalMinutes - (days * 60 * 24)) / 60
		// Continuing the example: 1565 - (1440 + 120) = 5 minutes.
		val minutes = totalMinutes - (days * 60 * 24 + hours * 60)
		when {
			// Under one hour the number and the unit go into separate parts, so 0 still shows as 0
			// with the minute label. A negative total also lands here, because integer division
			// gives 0 days and 0 hours.
			days <= 0 && hours <= 0 -> {
				setPartsVisible(firstVisible = true, secondVisible = true, thirdVisible = false)
				first.setText(minutes.toString())
				second.setText(ResourceUtils.getString(R.string.times_minute_abbreviated))
			}
			days <= 0 && hours > 0 -> {
				// For example, 120 gives 2 hours and 0 minutes, so only the hour part shows.
				setPartsVisible(firstVisible = true, secondVisible = minutes > 0, thirdVisible = false)
				first.setText(formatPart(hours, R.string.times_hour_abbreviated))
				second.setText(formatPart(minutes, R.string.times_minute_abbreviated))
			}
			days > 0 ->{
				// The parts are hidden one by one, so 1445 shows the day and minute parts with the
				// hour part hidden.
				setPartsVisible(firstVisible = true, secondVisible = hours > 0, thirdVisible = minutes > 0)
				first.setText(formatPart(days, R.string.times_day_abbreviated))
				second.setText(formatPart(hours, R.string.times_hour_abbreviated))
				third.setText(formatPart(minutes, R.string.times_minute_abbreviated))
			}
		}
	}
}
