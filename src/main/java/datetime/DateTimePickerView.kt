/*
 * Inflates a layout with a date wheel and a time wheel and lets a caller bound them, preset them
 * and get back the chosen moment. setDateTime must run before any button works, because it looks
 * the wheels up by id and attaches both button handlers. It stores the bounds, gives the date
 * wheel a listener built from the first day's midnight, and shows either the preset moment or that
 * midnight. Apply turns the two wheels' values into a Calendar for the listener, and cancel passes
 * null.
 */
package datetime

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.norneno.domain.utility.NorneNoCalendar
import com.norneno.presentation.base.view.wheelPicker.DateWheelPicker
import com.norneno.presentation.base.view.wheelPicker.TimeWheelPicker
import java.util.Calendar
import ru.NorneNo.EssentukiShawerma.R

class DateTimePickerView(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var millis: Long = 0L
    private var maxMillis: Long = 0L
    private var selectedMillis: Long = 0L

    init {
        inflate(context, R.layout.personal_info_date_time_view, this)
    }

    /**
     * Sets the bounds and the selected value of the pickers. After tap on apply button listener is called with the
     * selected Calendar, after tap on cancel button with null
     */
    fun setDateTime(millis: Long, maxMillis: Long, selectedMillis: Long?, listener: (Calendar?)->Unit) {
        this.millis = millis
        this.maxMillis = maxMillis
        // A null selection is stored as 0, and the check below treats any value that is not
        // positive as "nothing selected".
        this.selectedMillis = selectedMillis ?: 0L

        var datePicker = findViewById<DateWheelPicker>(R.id.personal_info_date_wheel_picker)
        var timeWheelPickerView = findViewById<TimeWheelPicker>(R.id.personal_info_time_wheel_picker)

        // Midnight of the lower bound's day, with the milliseconds left as they are: 14:35:20.500
        // becomes 00:00:00.500 on the same date.
        var minDate = NorneNoCalendar.getInstance()
        minDate.timeInMillis = millis
        minDate.set(Calendar.HOUR_OF_DAY, 0)
        minDate.set(Calendar.MINUTE, 0)
        minDate.set(Calendar.SECOND, 0)

        var dateListener = DateListener(minDate, timeWheelPickerView)

        datePicker.setDateListener(dateListener)
        datePicker.setDateMillis(millis, false)
        datePicker.setMinDate(millis)
        datePicker.setMaxDate(maxMillis)

        timeWheelPickerView.setTimeMillis(millis, false)
        timeWheelPickerView.setMinTimeMillis(millis, false)

        if (this.selectedMillis > 0) {
            // Установлены значения даты и времени, отображаем их

            var selectedDate = NorneNoCalendar.getInstance()
            selectedDate.timeInMillis = this.selectedMillis
            // The Calendar month is zero-based and is passed unchanged, so the wheel gets the same
            // convention.
            datePicker.setDate(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH), true)
            timeWheelPickerView.setTime(selectedDate.get(Calendar.HOUR_OF_DAY), selectedDate.get(Calendar.MINUTE))

        } else {
            // Значения времени и даты еще не установлены, отображаем минимальное доступное значение
            datePicker.setDate(minDate, true)
        }

        // Each call to setDateTime replaces both click handlers, so only the latest listener is
        // notified.
        findViewById<View>(R.id.personal_info_date_time_cancel).setOnClickListener { onCancelClicked(listener, it) }
        findViewById<View>(R.id.personal_info_date_time_apply).setOnClickListener { onApplyClicked(datePicker, timeWheelPickerView, listener, it) }

    }

    private fun onCancelClicked(listener: (Calendar?)->Unit, view: View) {
        listener(null)
    }

    private fun onApplyClicked(dateWheelPickerView: DateWheelPicker, timeWheelPickerView: TimeWheelPicker, listener: (Calendar?)->Unit, view: View) {
        // If either wheel returns null, apply does nothing and the listener is not called.
        val dateModel = dateWheelPickerView.getDate() ?: return
        val timeModel = timeWheelPickerView.getTime() ?: return

        var selectedDate = NorneNoCalendar.getInstance()
        // Only year through minute are set, so seconds and milliseconds keep whatever the new
        // instance already holds.
        selectedDate.set(dateModel.year, dateModel.month, dateModel.day, timeModel.hour, timeModel.minute)
        listener(selectedDate)
    }
}
