/*
 * Checks a chosen pre-order time against the regional pre-order settings and the pickup or
 * delivery working hours, and opens a bottom-sheet date-time picker bounded by the same limits.
 * refreshSettings recomputes the earliest and latest allowed instants from the current time. Both
 * show and validateTime call it first, so the bounds follow the clock at the moment of each call.
 * A picked time flows from the picker through applySelection to validateTime, which returns either
 * null or a localized message. The outcome reaches the caller through onValid, onError or onClear,
 * and pickup versus delivery mode is read once when the instance is created.
 */
package app.preorder

import android.content.Context
import com.norneno.data.dto.settings.getMaximumTimeDays
import com.norneno.data.dto.settings.getMinimumTimeMinutes
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.managers.DeliveryManager
import com.norneno.domain.managers.PickupDeliveryManager
import com.norneno.domain.utility.CalendarUtils
import com.norneno.domain.utility.NorneNoCalendar
import com.norneno.domain.utility.NorneNoDateFormat
import app.bottomdialog.DialogExt
import app.bottomdialog.ResourceUtils
import app.bottomdialog.createBottomDialog
import app.activity.BaseActivity
import ru.NorneNo.EssentukiShawerma.R
import datetime.DateTimePickerView
import java.util.Calendar
import java.util.Locale

class PreOrderScheduler {
	private var isPickup: Boolean = LocationPref.isPickup
	private var maxIntervalDays: Int = 0
	private var latestTimeMillis: Long = 0
	private var earliestTimeMillis: Long = 0

	private val dateFormat = NorneNoDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault())

	/**
	 * Set by the caller; a callback left null is simply not invoked.
	 */
	var onValid: ((Calendar) -> Unit)? = null
	var onError: ((String) -> Unit)? = null
	var onClear: (() -> Unit)? = null

	private var minimumTimeMinutes: Int = 0

	private fun dispatchResult(calendar: Calendar) = validateTime(calendar).let { error ->
		if (error == null) onValid?.invoke(calendar)
		else onError?.invoke(error)
	}

	// Returns the error message for the chosen time, or null when the time is allowed
	private fun validateTime(calendar: Calendar): String? {
		val currentTime = calendar.timeInMillis
		val now = NorneNoCalendar.getInstance().timeInMillis
		// Bounds are recomputed here so they are measured from the current clock.
		refreshSettings()

		// Checks run in this order: time in the past, sooner than the minimum lead time, beyond
		// the maximum horizon, then outside working hours. The first check that fails decides the
		// message.
		return when {
			now > currentTime -> ResourceUtils.getString(R.string.pre_order_error_time_before)
			earliestTimeMillis > currentTime -> {
				val preOrder = SettingsPref.regionalSettings?.preOrderSettings
				String.format(
					ResourceUtils.getString(R.string.pre_order_error_min_interval),
					getMinimumTimeMinutes(preOrder, isPickup)
				)
			}
			latestTimeMillis < currentTime -> {
				// When the chosen time falls on the last allowed day, the message lists that day's
				// working periods if there are any. Otherwise it states the horizon in days, for
				// example 7 when no limit is configured.
				if (CalendarUtils.isSameDay(calendar, NorneNoCalendar.getInstance().apply { setTimeInMillis(latestTimeMillis) })) {
					formatWorkPeriods(calendar)
						.takeIf { it.isNotEmpty() }
						?.let { String.format(ResourceUtils.getString(if(isPickup) R.string.pre_order_error_pickup_time else R.string.pre_order_error_delivery_time), it) }
						?: String.format(ResourceUtils.getString(R.string.pre_order_error_max_interval), maxIntervalDays)
				} else String.format(ResourceUtils.getString(R.string.pre_order_error_max_interval), maxIntervalDays)
			}
			isPickup && !DeliveryManager.isPickupWork(calendar, true) -> dayWorkError(isPickup, calendar)
			!isPickup && !DeliveryManager.isDistrictWork(calendar, true) -> dayWorkError(isPickup, calendar)
			else -> null
		}
	}

	/**
	 * Lists the day's working periods when there are some. An empty list means the day is off, so
	 * the day-off message for the current mode is returned.
	 */
	private fun dayWorkError(isPickup: Boolean, calendar: Calendar): String =
		formatWorkPeriods(calendar).takeIf { it.isNotEmpty() }?.let {
			String.format(ResourceUtils.getString(if (isPickup) R.string.pre_order_error_pickup_time else R.string.pre_order_error_delivery_time), it)
		} ?: ResourceUtils.getString(if (isPickup) R.string.pre_order_error_pickup_day_off else R.string.pre_order_error_day_off)

	/**
	 * Periods are joined with joinToString's default comma-and-space separator.
	 */
	private fun formatWorkPeriods(calendar: Calendar) =
		PickupDeliveryManager.getTimeWork(calendar).periods.joinToString()

	private fun applySelection(calendar: Calendar?) {
		if (calendar == null) onClear?.invoke()
		else dispatchResult(calendar)
	}

	private fun refreshSettings() {
		val now = NorneNoCalendar.getInstance()
		val preOrder = SettingsPref.regionalSettings?.preOrderSettings
		minimumTimeMinutes = getMinimumTimeMinutes(preOrder, isPickup)
		// The earliest allowed time is now plus this mode's minimum in minutes. For example, 30
		// minutes adds 1,800,000 ms.
		earliestTimeMillis = now.timeInMillis + 60 * 1000L * minimumTimeMinutes
		val maxPreOrderDays = SettingsPref.regionalSettings?.preOrderSettings?.let { 
			getMaximumTimeDays(it, isPickup)
		} ?: 0L
		// Without a configured limit a pre-order may be placed up to one week ahead
		if(maxPreOrderDays == 0L) {
			latestTimeMillis = 604_800_000L
			maxIntervalDays = Math.round(7.0).toInt()
		} else {
			// A configured limit of 3 days gives 259,200,000 ms.
			latestTimeMillis = 86_400_000L * maxPreOrderDays
			maxIntervalDays = maxPreOrderDays.toInt()
		}
		// Adding the current time turns the span into an absolute instant.
		latestTimeMillis += now.timeInMillis
	}

	fun validateWithToast(
		calendar: Calendar?,
		context: Context
	): Boolean {
		// A null time is rejected without showing a dialog.
		if(calendar == null) return false
		val error = validateTime(calendar)
		if (!error.isNullOrEmpty())
			DialogExt.showAttentionTextDialogDefaults(context, error, callback = { })
		// The dialog appears only for a non-empty message, but the result is true only when there
		// is no message at all.
		return error == null
	}

	/**
	 * Formats as 24-hour time followed by day/month/year in the default locale.
	 */
	fun formatTime(calendar: Calendar): String = dateFormat.format(calendar.time)

	fun show(
		context: Context,
		initialTime: Calendar?
	) {
		refreshSettings()
		// A context that isn't a BaseActivity gets no picker and no callback.
		val activity = context as? BaseActivity ?: return

		val dateTimePickerView = DateTimePickerView(context)
		val bottomDialog = activity.createBottomDialog(dateTimePickerView, false, true)

		dateTimePickerView.setDateTime(
			earliestTimeMillis,
			latestTimeMillis,
			initialTime?.timeInMillis
		) { calendar ->
			applySelection(calendar)
			// The dialog closes after every selection, including a cleared one.
			bottomDialog.dismiss()
		}

		bottomDialog.show(activity.supportFragmentManager, "BottomDialog")
	}
}
