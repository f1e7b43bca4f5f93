/*
 * Switches the stored delivery location between a district and a pickup address, then reloads
 * branch data through BranchUseCase. Each method writes the new choice to LocationPref first and
 * refreshes loadingView, so the UI shows the choice before the request finishes. On success, the
 * other kind of location is cleared so only one stays stored, and the matching success callback
 * runs. On error, the previous value is restored and the app navigates away.
 */
package app.ui.base

import android.content.Context
import com.norneno.data.dto.locations.District
import com.norneno.data.dto.pickup.PickupAddress
import com.norneno.data.pref.LocationPref
import com.norneno.data.ws.response.BranchDataResponse
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.exception.NoInternetException
import com.norneno.domain.useCase.BranchUseCase
import navigation.ScreenFactory
import offers.UpdateView
import ru.NorneNo.EssentukiShawerma.R
import utils.RouterHolder
import app.bottomdialog.showAttentionResDialogDefaults

class LocationUpdater(
    val loadingView: UpdateView?,
    private val branchUseCase: BranchUseCase,
    val context: Context
) {

    /**
     * Optional hooks that the owner sets before calling the update methods; they run only on
     * success and receive the loaded branch data.
     */
    var districtSuccessCallback: ((BranchDataResponse) -> Unit)? = null
    var pickupSuccessCallback: ((BranchDataResponse) -> Unit)? = null

    fun updateDistrict(useCaseKey: String, district: District) {
        // Kept so a failed request can restore the previous district, which may be null.
        val oldDistrict = LocationPref.district
        LocationPref.district = district
        loadingView?.update()

        val callback = ErrorLoadCallback<BranchDataResponse>()
        callback.setOnError {
            // Only a missing connection shows a dialog; every other error rolls back silently.
            if (it is NoInternetException) {
                context.showAttentionResDialogDefaults(R.string.error_loading, listener = { })
            }
            LocationPref.district = oldDistrict
            loadingView?.update()
            // After rollback, leaves the current screen rather than opening the locations screen
            // as updatePickup does.
            RouterHolder.getRouter().goBack()
        }
        callback.setOnSuccess {
            // District and pickup are exclusive, so a successful district load drops any stored
            // pickup.
            LocationPref.pickup = null
            loadingView?.update()
            districtSuccessCallback?.invoke(it)
        }
        // The request starts only after both handlers are set; useCaseKey is passed through
        // unchanged.
        branchUseCase.updateBranchData(callback, useCaseKey)
    }

    fun updatePickup(useCaseKey: String, pickup: PickupAddress) {
        val oldPickup = LocationPref.pickup
        LocationPref.pickup = pickup
        loadingView?.update()

        val callback = ErrorLoadCallback<BranchDataResponse>()
        callback.setOnError {
            if (it is NoInternetException) {
                context.showAttentionResDialogDefaults(R.string.error_loading, listener = { })
            }
            // Restores the previous pickup, which may be null, before the UI refresh.
            LocationPref.pickup = oldPickup
            loadingView?.update()
            RouterHolder.getRouter().navigateTo(ScreenFactory.locationsScreen())
        }
        callback.setOnSuccess {
            // A successful pickup load drops the district, mirroring updateDistrict.
            LocationPref.district = null
            loadingView?.update()
            pickupSuccessCallback?.invoke(it)
        }
        branchUseCase.updateBranchData(callback, useCaseKey)
    }

}
