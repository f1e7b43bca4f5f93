/*
 * Lists the pickup addresses stored in LocationPref and sends the chosen one through
 * LocationUpdater. On success it checks the basket and opens the basket screen after a short
 * delay. On each resume the list is read again, and with no addresses the screen steps back
 * instead. The binding is cleared only in onDestroy, so it survives onDestroyView, which only
 * detaches the "PickupList" key.
 */
package pickup

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import actionbar.ActionBarController
import app.bottomdialog.ResourceUtils
import app.ui.base.BaseFragment
import app.ui.base.LocationUpdater
import app.ui.binding.FragmentPickupAddressBinding
import com.norneno.data.pref.LocationPref
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.useCase.BranchUseCase
import javax.inject.Inject
import navigation.ScreenFactory
import offers.UpdateView
import ru.NorneNo.EssentukiShawerma.R

class PickupAddressFragment : BaseFragment() {
    private var presenter: LocationUpdater? = null
    private var updateView: UpdateView? = null
    @Inject
    lateinit var branchUseCase: BranchUseCase
    private var binding: FragmentPickupAddressBinding? = null

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentPickupAddressBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        branchUseCase.detach("PickupList")
    }

    override fun onResume() {
        super.onResume()
        val addresses = LocationPref.pickupAddresses
        if (addresses.isNullOrEmpty())
            // A null or empty list leaves the view untouched and returns to the previous screen.
            ResourceUtils.router().goBack()
        else
            binding!!.pickupAddressesMainView.setAddresses(addresses)
    }

    override fun onStart() {
        super.onStart()
        ActionBarController.setTitle(getString(R.string.about_pickup_address))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateView = activity as UpdateView
        presenter = LocationUpdater(updateView, branchUseCase, context)
        // Only a pickup callback is set here, because this screen offers no districts.
        presenter!!.pickupSuccessCallback = {
            basket.validateBasket(context, it)
            Handler(Looper.getMainLooper()).postDelayed({
                ResourceUtils.router().navigateTo(ScreenFactory.basket())
            }, 100L)
        }
        // Uses the same "PickupList" key that onDestroyView detaches.
        binding!!.pickupAddressesMainView.setSelectAddressListener { presenter?.updatePickup("PickupList", it) }
        binding!!.pickupAddressesMainView.setOnButtonClickListener {
            // The button opens the pickup screen, built with true, through the router's
            // openScreen.
            ResourceUtils.router().openScreen(
                ScreenFactory.pickupScreen(true),
                false
            )
        }
    }

    companion object {
        fun newInstance(): PickupAddressFragment {
            return PickupAddressFragment()
        }
    }
}
