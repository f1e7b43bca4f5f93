package datetime

import com.norneno.presentation.base.view.wheelPicker.DateWheelPicker
import com.norneno.presentation.base.view.wheelPicker.TimeWheelPicker
import java.util.Calendar

/** The time wheel keeps its minimum on the day of [minDate] only; later days start at 00:00. */
class DateListener(private val minDate: Calendar, private val timePicker: TimeWheelPicker) : DateWheelPicker.OnDateListener {
    /**
     * date.month is compared with Calendar.MONTH, which counts from 0, so DateModel months must
     * use the same base.
     */
    override fun onDateSelected(date: DateWheelPicker.DateModel) {
        timePicker.setMinEnabled(
            date.year == minDate.get(Calendar.YEAR) && date.month == minDate.get(Calendar.MONTH) &&
                date.day == minDate.get(Calendar.DAY_OF_MONTH)
        )
    }
}
