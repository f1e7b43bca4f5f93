package pickup

import com.norneno.data.dto.locations.District

/** Applies the district confirmed in the dialog, as a tap on its popup does. */
class DistrictConfirmAction(private val fragment: DeliveryAreaFragment, private val district: District) : () -> Unit {
    override fun invoke() {
        // Does nothing when the fragment has no presenter at that moment.
        fragment.presenter?.updateDistrict("PickupList", district)
    }
}

object NoAction : () -> Unit {
    override fun invoke() = Unit
}
