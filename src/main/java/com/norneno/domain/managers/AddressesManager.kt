/*
 * Decides whether the stored delivery or pickup location is ready to order with. When it is not,
 * it shows an attention dialog naming what is missing. isReadyAddress is the only public entry. It
 * first refreshes stale location data, then branches on delivery versus pickup. For delivery it
 * branches again on geolocation mode or an order in progress. Checks read and may clear shared
 * preference objects.
 */
package com.norneno.domain.managers

import android.content.Context
import app.bottomdialog.getString
import app.bottomdialog.showAttentionResDialog
import com.norneno.data.dto.ReturnMenuTypeItem
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import ui.dialog.showTitledDialog
import ru.NorneNo.EssentukiShawerma.R

object AddressesManager {
    private fun checkIsActualLoc() {
        // For delivery, a district that is no longer actual clears the saved user address. For
        // pickup, LocationPref only rechecks its own pickup.
        if (LocationPref.isDelivery) {
            if (!LocationPref.checkIsDistrictActual()) {
                UserPref.clearUserAddress()
            }
        } else {
            LocationPref.checkIsPickupActual()
        }
    }

    private fun isNotCompleteAddressNotify(
        context: Context,
        returnMenuTypeItem: ReturnMenuTypeItem?
    ) {
        context.showAttentionResDialog(R.string.address_not_selected) {
            showTitledDialog(
                getString(R.string.general_good),
                onClick = AddressSelectionAction(returnMenuTypeItem)
            )
        }
    }

    private fun nullDistrictNotify(context: Context) {
        context.showAttentionResDialog(R.string.district_not_selected, actionOnClick = NullDistrictDialog)
    }

    private fun nullPickupNotify(context: Context) {
        context.showAttentionResDialog(R.string.pickup_not_selected, actionOnClick = NullPickupDialog)
    }

    fun isReadyAddress(
        context: Context,
        inProcessOrder: Boolean = false,
        returnMenuTypeItem: ReturnMenuTypeItem? = null
    ): Boolean {
        // This must run first so the district, pickup and address read below are current.
        checkIsActualLoc()
        if (LocationPref.isDelivery) {
            val districtSelected = LocationPref.district != null

            when (SettingsPref.isGeolocationMode || inProcessOrder) {
                true -> {
                    val addressIsCorrect = UserPref.userAddress.isComplete()

                    return if (addressIsCorrect && districtSelected) {
                        true
                    } else {
                        // Example: a complete address with a null district clears the address,
                        // shows the not-complete dialog and returns false.
                        if (addressIsCorrect && !districtSelected) UserPref.clearUserAddress()

                        isNotCompleteAddressNotify(context, returnMenuTypeItem)
                        false
                    }
                }
                false -> {
                    return if (districtSelected) {
                        true
                    } else {
                        nullDistrictNotify(context)
                        false
                    }
                }
            }
        } else {
            // Pickup counts as selected only if both the object and its id are non-null.
            if (LocationPref.pickup != null && LocationPref.pickup?.id != null) {
                return true
            } else {
                nullPickupNotify(context)
                return false
            }
        }
    }
}
