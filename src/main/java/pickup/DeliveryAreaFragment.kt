/*
 * Shows a map of pickup points and delivery districts and turns a choice into a basket update.
 * Choosing a pickup point, or picking a district from its popup, goes straight to LocationUpdater.
 * Tapping a district's polygon first asks for confirmation in a dialog. When the update succeeds,
 * the basket is checked and the basket screen opens. The binding exists only between onCreateView
 * and onDestroyView, and the "PickupList" key used for the updates is detached when the view goes.
 */
package pickup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import actionbar.ActionBarController
import app.bottomdialog.ResourceUtils
import app.bottomdialog.showTitledDialog
import app.ui.base.BaseFragment
import app.ui.base.LocationUpdater
import app.ui.binding.BranchAddressesMapBinding
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.managers.DeliveryManager
import com.norneno.domain.useCase.BranchUseCase
import javax.inject.Inject
import navigation.ScreenFactory
import offers.UpdateView
import ru.NorneNo.EssentukiShawerma.R
import ui.dialog.addButton

class DeliveryAreaFragment : BaseFragment() {
    internal var presenter: LocationUpdater? = null
    private var updateView: UpdateView? = null
    @Inject
    lateinit var branchUseCase: BranchUseCase

    private var binding: BranchAddressesMapBinding? = null

    companion object {
        /**
         * The two flags are read back in onViewCreated under these keys and passed to the map's
         * filters.
         */
        fun newInstance(showPickups: Boolean, showDistricts: Boolean): DeliveryAreaFragment {
            val bundle = Bundle()
            bundle.putBoolean("SHOW_PICKUPS", showPickups)
            bundle.putBoolean("SHOW_DISTRICTS", showDistricts)
            val fragment = DeliveryAreaFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = BranchAddressesMapBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        // This is the same key that updatePickup and updateDistrict use below.
        branchUseCase.detach("PickupList")
    }

    override fun onStart() {
        super.onStart()
        ActionBarController.setTitle(getString(R.string.about_pickup_address))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The hosting activity has to implement UpdateView, or this cast throws.
        updateView = activity as UpdateView

        // The map view observes the view's lifecycle, so it is let go with the view.
        viewLifecycleOwner.lifecycle.addObserver(binding!!.map.mapView) //Передача всех методов жизненного цикла вида фрагмента в карту

        // Missing arguments or keys both read as false.
        val showPickups = arguments?.getBoolean("SHOW_PICKUPS") == true
        val showDistricts = arguments?.getBoolean("SHOW_DISTRICTS") == true
        presenter = LocationUpdater(updateView, branchUseCase, context)
        // Pickup and district successes take the same steps: check the basket, then navigate to
        // it.
        presenter!!.pickupSuccessCallback = {
            basket.validateBasket(context, it)
            ResourceUtils.router().navigateTo(ScreenFactory.basket())
        }
        presenter?.districtSuccessCallback = {
            basket.validateBasket(context, it)
            ResourceUtils.router().navigateTo(ScreenFactory.basket())
        }
        binding!!.map.setSelectAddressListener {
            presenter?.updatePickup("PickupList", it)
        }
        binding!!.map.setSelectDistrictListener { district, clickType ->
            if (clickType == "FROM_POLYGON") {
                //show dialog
                var title = district.name
                // The subtitle has three cases. All-day gives the name plus a "24/7" line, and a
                // day off gives the name plus a day-off line. Otherwise it is the name, the period
                // and ", ", followed by a "we deliver" or "we don't deliver" line that depends on
                // whether the district works right now.
                val period = DeliveryManager.getGluedTimePeriod(workTime = district.workTime)
                val isAvailable = DeliveryManager.isAddressWork(district.workTime)
                var subtitle = when {
                    period.isAllDay -> title + "\n" + ResourceUtils.getString(R.string.location_we_deliver_24_7)
                    else -> when {
                        period.isDayOff -> title + "\n" + ResourceUtils.getString(R.string.about_day_off)
                        else -> title + "\n" + period.toString() + ", "
                    }
                }
                // These conditions leave out the all-day and day-off cases, so only the period
                // subtitle gets a suffix.
                if (!period.isAllDay && isAvailable && !period.isDayOff)
                    subtitle += ResourceUtils.getString(R.string.location_we_deliver)
                else if (!period.isAllDay && !isAvailable && !period.isDayOff)
                    subtitle += ResourceUtils.getString(R.string.location_we_not_deliver)

                showTitledDialog(getString(R.string.confirm_selection),
                        subtitle) {
                    // Confirming hands the fragment and district to DistrictConfirmAction. The
                    // popup path below skips the dialog and updates at once.
                    addButton(R.string.general_yes, action = DistrictConfirmAction(this@DeliveryAreaFragment, district))
                    addButton(R.string.general_no, action = NoAction)
                }
            } else if (clickType == "FROM_POPUP")
                presenter?.updateDistrict("PickupList", district)
        }
        // The filters are applied after all the listeners are set.
        binding!!.map.setFilters(showPickups, showDistricts)
}
}
