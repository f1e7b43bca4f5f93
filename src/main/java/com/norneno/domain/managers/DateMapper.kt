/*
 * Turns Date values into display strings. The day label is the localized "today" string for the
 * current day, the day and month name within the current year, or the day, month name and year
 * otherwise; a 24-hour HH:mm time can be added. The formatters and the notification mask are built
 * lazily on first use and then shared by every caller of this object.
 */
package com.norneno.domain.managers

import android.annotation.SuppressLint
import android.text.format.DateUtils

import app.bottomdialog.ResourceUtils
import com.norneno.domain.utility.NorneNoCalendar
import com.norneno.domain.utility.NorneNoDateFormat
import ru.NorneNo.EssentukiShawerma.R

import java.util.Calendar
import java.util.Date

@SuppressLint("ConstantLocale")
object DateMapper {
    private val dateFormat: NorneNoDateFormat by lazy {
        NorneNoDateFormat("d MMMM")
    }

    private val dateYearFormat: NorneNoDateFormat by lazy {
        NorneNoDateFormat("d MMMM yyyy")
    }

    private val timeFormat: NorneNoDateFormat by lazy {
        NorneNoDateFormat("HH:mm")
    }

    private val maskFormat by lazy {
        ResourceUtils.getString(R.string.notification_time_format)
    }

    /**
     * Fills maskFormat with the day label first and the time second. For example, a timestamp from
     * this year, not today, at 09:05 gives the "d MMMM" text and "09:05". Only the calendar year
     * is compared, so a date from late last year still shows its year.
     */
    fun getFormattedDate(date: Date): String {
        val currentDate = NorneNoCalendar.getInstance()
        val currentYear = currentDate[Calendar.YEAR]
        val notificationDate = NorneNoCalendar.getInstance()
        notificationDate.time = date
        val notificationYear = notificationDate[Calendar.YEAR]
        val dayText = when {
            DateUtils.isToday(notificationDate.time.time) -> {
                ResourceUtils.getString(R.string.general_today)
            }
            else -> when (currentYear != notificationYear) {
                true -> {
                    dateYearFormat.format(date)
                }
                false -> {
                    dateFormat.format(date)
                }
            }
        }

        val timeText = timeFormat.format(date)
        return String.format(maskFormat, dayText, timeText)
    }

    /**
     * Uses the same day-label rules as getFormattedDate but leaves out the time part.
     */
    fun getFormattedDateShort(date: Date): String {
        val currentDate = NorneNoCalendar.getInstance()
        val currentYear = currentDate[Calendar.YEAR]
        val notificationDate = NorneNoCalendar.getInstance()
        notificationDate.time = date
        val notificationYear = notificationDate[Calendar.YEAR]
        return when {
            DateUtils.isToday(notificationDate.time.time) -> {
                ResourceUtils.getString(R.string.general_today)
            }
            else -> when (currentYear != notificationYear) {
                true -> {
                    dateYearFormat.format(date)
                }
                false -> {
                   dateFormat.format(date)
                }
            }
        }
    }

    fun getFormattedTime(date: Date): String = timeFormat.format(date)
}
