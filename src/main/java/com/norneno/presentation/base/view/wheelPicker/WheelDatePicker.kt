/*
 * Edits a date on day, month and year wheels covering the hundred years up to maxYear, and reads
 * it back as "dd.MM.yyyy". The day wheel's maximum follows the chosen month and year through
 * fitDays. fitDays is run by the month and year listeners and by setDate.
 */
package com.norneno.presentation.base.view.wheelPicker

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.norneno.domain.utility.NorneNoCalendar
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Day, month and year wheels for a date such as a birthday, given and read as "dd.MM.yyyy". */
class WheelDatePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val days = WheelPicker(context)
    private val months = WheelPicker(context)
    private val years = WheelPicker(context)

    var maxYear: Int = NorneNoCalendar.getInstance().get(Calendar.YEAR)
        set(value) {
            field = value
            years.maxValue = value
            years.minValue = value - 100
        }

    init {
        orientation = HORIZONTAL
        listOf(days, months, years).forEach { addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) }
        days.minValue = 1
        days.maxValue = 31
        months.minValue = 1
        months.maxValue = 12
        // Assigning the property to itself runs its setter, which sets the year wheel's range; the
        // initial value alone does not.
        maxYear = maxYear
        years.value = maxYear
        months.setOnValueChangedListener { _, _, _ -> fitDays() }
        years.setOnValueChangedListener { _, _, _ -> fitDays() }
    }

    val date: String?
        get() = "%02d.%02d.%04d".format(days.value, months.value, years.value)

    fun setDate(date: String) {
        val calendar = parse(date) ?: return
        years.value = calendar.get(Calendar.YEAR)
        months.value = calendar.get(Calendar.MONTH) + 1
        // Setting wheel values in code does not fire their change listeners, so the day range is
        // fitted here, before the day is set: for 29.02.2024 the maximum becomes 29 first.
        fitDays()
        days.value = calendar.get(Calendar.DAY_OF_MONTH)
    }

    /** A date as the server keeps it ("yyyy-MM-dd") or as this picker gives it, shown as "dd.MM.yyyy". */
    fun formatDate(date: String?): String? = date?.let { parse(it) }?.let { SHOW.format(it.time) }

    private fun fitDays() {
        // Calendar months start at 0, hence the minus one; February 2023 gives 28 days and
        // February 2024 gives 29.
        days.maxValue = Calendar.getInstance().apply { set(years.value, months.value - 1, 1) }
            .getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    /**
     * The strict display format is tried first, then the server form, so "2024-03-05" fails the
     * first and is shown by formatDate as "05.03.2024".
     */
    private fun parse(date: String): Calendar? = listOf(SHOW, SimpleDateFormat("yyyy-MM-dd", Locale.US)).firstNotNullOfOrNull {
        try {
            Calendar.getInstance().apply { time = it.parse(date)!! }
        } catch (e: ParseException) {
            null
        }
    }

    companion object {
        private val SHOW = SimpleDateFormat("dd.MM.yyyy", Locale.US).apply { isLenient = false }
    }
}
