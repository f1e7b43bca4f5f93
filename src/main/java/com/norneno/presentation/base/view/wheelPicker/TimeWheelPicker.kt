/*
 * Picks an hour and a five-minute step on two wheels; the minute wheel holds step indexes 0..11,
 * shown as 00..55. An optional minimum limits the hour wheel to minHour and later. It limits the
 * minute wheel only while minHour is selected, and applyMinimum runs again whenever the hour
 * changes.
 */
package com.norneno.presentation.base.view.wheelPicker

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.norneno.domain.utility.NorneNoCalendar
import java.util.Calendar

/** Hour and minute wheels (minutes in steps of five); with a minimum set, earlier times are not offered. */
class TimeWheelPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    data class TimeModel(val hour: Int, val minute: Int)

    private val hours = WheelPicker(context)
    private val minutes = WheelPicker(context)
    private var minHour = 0
    private var minMinuteStep = 0
    private var minEnabled = false

    init {
        orientation = HORIZONTAL
        addView(hours, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(minutes, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        hours.maxValue = 23
        minutes.maxValue = 11
        hours.setFormatter { "%02d".format(it) }
        minutes.setFormatter { "%02d".format(it * STEP) }
        hours.setOnValueChangedListener { _, _, _ -> applyMinimum() }
    }

    fun setTimeMillis(millis: Long, notify: Boolean) {
        val calendar = NorneNoCalendar.getInstance().apply { timeInMillis = millis }
        setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
    }

    /** The minimum is the time of [millis] rounded up to the next step. */
    fun setMinTimeMillis(millis: Long, notify: Boolean) {
        val calendar = NorneNoCalendar.getInstance().apply { timeInMillis = millis }
        // Adding STEP - 1 rounds up: 13:42 gives 826 minutes, which is hour 13 and step 46 / 5 =
        // 9, that is 13:45; 14:00 stays 14:00.
        val total = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE) + STEP - 1
        minHour = (total / 60).coerceAtMost(23)
        // From 23:56 on, the sum reaches hour 24, so the minimum is held at 23:55, the last step.
        minMinuteStep = if (total / 60 > 23) 11 else total % 60 / STEP
        setMinEnabled(true)
    }

    /** Whether the minimum applies: only on the day it belongs to. */
    fun setMinEnabled(enabled: Boolean) {
        minEnabled = enabled
        hours.minValue = if (enabled) minHour else 0
        applyMinimum()
    }

    fun setTime(hour: Int, minute: Int) {
        hours.value = hour
        // The hour is set and the minute limit applied first, so the minute wheel already has the
        // new hour's lower bound when its value is set.
        applyMinimum()
        // Minutes round up to a step: 42 becomes step 9, shown as 45.
        minutes.value = (minute + STEP - 1) / STEP
    }

    fun getTime(): TimeModel = TimeModel(hours.value, minutes.value * STEP)

    private fun applyMinimum() {
        minutes.minValue = if (minEnabled && hours.value == minHour) minMinuteStep else 0
    }

    companion object {
        private const val STEP = 5
    }
}
