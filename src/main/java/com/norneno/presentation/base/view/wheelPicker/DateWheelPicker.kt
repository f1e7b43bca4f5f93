/*
 * Offers one wheel entry per calendar day from minDate to maxDate, or to seven days after minDate
 * when no maximum is set. rebuild keeps the Calendar list days parallel to the wheel's labels, so
 * a wheel position is an index into days. Changing either bound rebuilds the list and tries to
 * keep the previous day selected. The listener hears user scrolling, but hears programmatic
 * selection only when notify is true.
 */
package com.norneno.presentation.base.view.wheelPicker

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.norneno.domain.utility.CalendarUtils
import com.norneno.domain.utility.NorneNoCalendar
import com.norneno.domain.utility.NorneNoDateFormat
import java.util.Calendar

/** A wheel of the days from the minimum to the maximum date (a week when no maximum is set). */
class DateWheelPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    data class DateModel(val year: Int, val month: Int, val day: Int)

    fun interface OnDateListener {
        fun onDateSelected(date: DateModel)
    }

    private val wheel = WheelPicker(context).also { addView(it) }
    private val format = NorneNoDateFormat("EEE, d MMM")
    private var days: List<Calendar> = emptyList()
    /**
     * Midnight of today, so the range checks and the inclusive loop compare whole days.
     */
    private var minDate: Calendar = startOfDay(NorneNoCalendar.getInstance())
    private var maxDate: Calendar? = null
    private var listener: OnDateListener? = null

    init {
        rebuild(minDate)
        wheel.setOnValueChangedListener { _, _, _ -> getDate()?.let { listener?.onDateSelected(it) } }
    }

    fun setDateListener(listener: OnDateListener?) {
        this.listener = listener
    }

    fun setMinDate(millis: Long) {
        minDate = startOfDay(calendar(millis))
        // The selection is read before the list is replaced, then reapplied to the new list.
        rebuild(selected())
    }

    fun setMaxDate(millis: Long) {
        maxDate = startOfDay(calendar(millis))
        rebuild(selected())
    }

    fun setDateMillis(millis: Long, notify: Boolean) = setDate(calendar(millis), notify)

    fun setDate(year: Int, month: Int, day: Int, notify: Boolean) =
        setDate(NorneNoCalendar.getInstance().apply { set(year, month, day) }, notify)

    fun setDate(calendar: Calendar, notify: Boolean) {
        val index = days.indexOfFirst { CalendarUtils.isSameDay(it, calendar) }
        // A day outside the range is clamped: a day before minDate goes to the first entry,
        // anything else to the last.
        wheel.selectPosition(if (index >= 0) index else if (calendar.before(minDate)) 0 else days.size - 1, false)
        if (notify) getDate()?.let { listener?.onDateSelected(it) }
    }

    fun getDate(): DateModel? = selected()?.let {
        DateModel(it.get(Calendar.YEAR), it.get(Calendar.MONTH), it.get(Calendar.DAY_OF_MONTH))
    }

    private fun selected(): Calendar? = days.getOrNull(wheel.getCurrentItemPosition())

    private fun rebuild(selection: Calendar?) {
        // Both ends are at midnight and the loop includes the last day, so the default range from
        // a Monday runs to the next Monday, eight entries.
        val last = maxDate ?: (minDate.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 7) }
        val list = mutableListOf<Calendar>()
        val day = minDate.clone() as Calendar
        while (!day.after(last)) {
            list.add(day.clone() as Calendar)
            day.add(Calendar.DAY_OF_YEAR, 1)
        }
        days = list
        wheel.setData(list.map { format.format(it.time) })
        // setData resets the wheel to position 0; restoring the old day does not notify.
        selection?.let { setDate(it, false) }
    }

    private fun calendar(millis: Long) = NorneNoCalendar.getInstance().apply { timeInMillis = millis }

    private fun startOfDay(calendar: Calendar) = calendar.apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
}
