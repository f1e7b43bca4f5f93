/*
 * Decides whether orders can be placed now, using regional pre-order settings and the open state
 * of delivery districts and pickup points reported by DeliveryManager. Every value is read again
 * from preferences on each call, and nothing is cached. checkWork combines these checks, shows a
 * dialog for the first one that fails and returns false.
 */
package com.norneno.domain.managers

import android.content.Context
import app.bottomdialog.isEmpty
import app.bottomdialog.showAttentionResDialogDefaults
import app.bottomdialog.showErrorDialogDefaults
import com.norneno.data.dto.settings.PreOrderSettings
import com.norneno.data.dto.settings.isAlways
import com.norneno.data.dto.settings.isEnable
import com.norneno.data.dto.settings.isOnlyWork
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import ru.NorneNo.EssentukiShawerma.R

object WorkManager {

	val preOrderSettings: PreOrderSettings?
		get() = SettingsPref.regionalSettings?.preOrderSettings

	fun isDeliveryOpen(): Boolean =
			DeliveryManager.isDistrictWork()

	fun isPickupAddressesOpen(): Boolean =
			DeliveryManager.isPickupWork()

	/**
	 * Pre-order is required when delivery is open and isAlways holds, or when delivery is closed,
	 * pre-order is enabled and isOnlyWork is false.
	 */
	private fun isDistrictPreOrderRequired(): Boolean = (isDeliveryOpen() && preOrderSettings.isEnable()
			&& preOrderSettings.isAlways())
			|| (!isDeliveryOpen() && preOrderSettings.isEnable()
			&& !preOrderSettings.isOnlyWork())

	private fun isPickupPreOrderRequired(): Boolean = (isPickupAddressesOpen()
			&& preOrderSettings.isEnable()
			&& preOrderSettings.isAlways())
			|| (!isPickupAddressesOpen() && preOrderSettings.isEnable()
			&& !preOrderSettings.isOnlyWork())

	/**
	 * LocationPref.isPickup decides which channel's rule applies.
	 */
	fun isPreOrderRequired(): Boolean = when {
		LocationPref.isPickup -> isPickupPreOrderRequired()
		else -> isDistrictPreOrderRequired()
	}

	val isOnlyDeliveryWork: Boolean
		get() = isDeliveryOpen() && !isPickupAddressesOpen()

	val isOnlyPickupWork: Boolean
		get() = isPickupAddressesOpen() && !isDeliveryOpen()

	// isPickup == null means both delivery and pickup are considered
	fun isWorking(isPickup: Boolean? = null): Boolean =
			!(SettingsPref.regionalSettings?.info?.options?.isBlockApp == true) && (isDeliveryOpen() && isPickup != true
			|| isPickupAddressesOpen() && isPickup != false
			|| preOrderSettings.isEnable() && !preOrderSettings.isOnlyWork())

	fun checkWork(context: Context): Boolean {
		if (!isWorking()) {
			context.showErrorDialogDefaults()
			return false
		}

		// A required pre-order lets a closed channel pass the next two checks.
		val isPreOrder = isPreOrderRequired()

		if (LocationPref.isPickup && !isPickupAddressesOpen() && !isPreOrder) {
			context.showAttentionResDialogDefaults(R.string.error_shop_pickup_closed, action = {})
			return false
		} else if (LocationPref.isDelivery && !isDeliveryOpen() && !isPreOrder) {
			context.showAttentionResDialogDefaults(R.string.error_shop_delivery_closed, action = {})
			return false
		} else if (LocationPref.isPickup && LocationPref.pickupAddresses.isEmpty()) {
			context.showAttentionResDialogDefaults(R.string.personal_info_not_pickup_address, action = {})
			return false
		}

		return true
	}
}
