/*
 * Actions run as plain no-argument functions that navigate through the shared router: one opens
 * the saved addresses with the menu item to return to, another opens the pickup points.
 */
package com.norneno.domain.managers

import com.norneno.data.dto.ReturnMenuTypeItem
import navigation.ScreenFactory
import utils.RouterHolder

/** Opens the saved addresses, returning to returnMenuTypeItem once one is chosen. */
class AddressSelectionAction(private val returnMenuTypeItem: ReturnMenuTypeItem?) : () -> Unit {
    override fun invoke() = RouterHolder.getRouter().navigateTo(ScreenFactory.addressesScreen(returnMenuTypeItem))
}

object NullDistrictDialog : () -> Unit {
    override fun invoke() = DistrictsScreenAction()
}

object NullPickupDialog : () -> Unit {
    /**
     * Opens the pickup points with no return target, unlike the saved-addresses action.
     */
    override fun invoke() = RouterHolder.getRouter().navigateTo(ScreenFactory.pickupAddressesScreen())
}
