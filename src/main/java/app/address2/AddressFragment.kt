/*
 * Shows the user's saved addresses in a list and lets the user pick, edit, add or delete one.
 * Loads and deletions run as commands through norneNoController, and their success callbacks
 * change the addresses list in place, notify the adapter and switch between the empty notice and
 * the list. Picking an address with missing coordinates opens the update-address screen. Otherwise
 * the address is stored as the user address, and in geolocation mode its district is resolved
 * first. setupViews runs in onViewCreated, before onStart starts the first load, so the adapter
 * and binding exist when results arrive.
 */
package app.address2

import actionbar.ActionBarController
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.address.map.NavigationAction
import app.bottomdialog.ColorUtils
import app.bottomdialog.ListUtils
import app.bottomdialog.ResourceUtils
import app.bottomdialog.hide
import app.bottomdialog.serializable
import app.bottomdialog.show
import app.bottomdialog.showAttentionFragmentDialog
import app.bottomdialog.showAttentionMessage
import offers.UpdateView
import app.options.DistrictLocator
import app.ui.address.AddressAdapter
import app.ui.base.BaseFragment
import app.ui.base.LocationUpdater
import app.ui.binding.FragmentAddressesBinding
import app.ui.toolbar.ToolbarAction
import app.widget.LoadingProgress
import com.norneno.data.dto.ReturnMenuTypeItem
import com.norneno.data.dto.address.Address
import com.norneno.data.dto.geolocation.GeoCoordinates
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.AddressesResponse
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.command.DeleteAddressCommand
import com.norneno.domain.command.GetAddressesCommand
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.useCase.BranchUseCase
import javax.inject.Inject
import navigation.ScreenFactory
import ru.NorneNo.EssentukiShawerma.R
import ui.dialog.addNegativeButton
import ui.dialog.addPositiveButton

class AddressFragment : BaseFragment(), LoadingProgress {

    companion object {
        private const val EXTRA_REDIRECT_MENU_ITEM = "EXTRA_REDIRECT_MENU_ITEM"
        private const val TAG = "AddressesList"

        /**
         * The optional menu item goes into the arguments as a serializable, and a null item is
         * stored as null. setupViews reads it back into redirectMenuItem, which is then passed to
         * the add and update-address screens.
         */
        fun newInstance(redirectToMenuItem: ReturnMenuTypeItem?): AddressFragment {
            val args = Bundle().apply {
                putSerializable(EXTRA_REDIRECT_MENU_ITEM, redirectToMenuItem)
            }
            return AddressFragment().apply { arguments = args }
        }
    }

    @Inject
    lateinit var branchUseCase: BranchUseCase

    /**
     * Taken from the hosting activity in onViewCreated by a cast, so the activity must implement
     * UpdateView. Other classes can read it but only this class sets it.
     */
    var updateView: UpdateView? = null
        private set
    private var locationUpdater: LocationUpdater? = null

    private var redirectMenuItem: ReturnMenuTypeItem? = null

    private var adapter: AddressAdapter? = null
    private var _binding: FragmentAddressesBinding? = null
    /**
     * Usable only between onCreateView and onDestroyView, while _binding is non-null.
     */
    private val binding get() = _binding!!
    /**
     * The same list instance is handed to AddressAdapter. It is cleared and refilled rather than
     * replaced, so the adapter always sees current data.
     */
    private val addresses = mutableListOf<Address>()

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAddressesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateView = activity as UpdateView
        setupViews()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        // Uses the same TAG that selectAddress passes to updateDistrict.
        branchUseCase.detach(TAG)
    }

    override fun onStart() {
        super.onStart()
        ActionBarController.setTitle(getString(R.string.address_title))

        // The list loads, with cache allowed, only while it is still empty. Returning to the
        // screen with data keeps the existing list.
        if (addresses.isEmpty()) {
            loadAddresses(true)
        }
    }

    override fun showProgress() {
        // During a swipe refresh the refresh spinner already shows, so the central progress view
        // stays hidden.
        if (!binding.swipeRefresh.isRefreshing) {
            show(binding.addressProgressView.root)
        }
    }

    /**
     * Clears whichever indicator showProgress or the swipe gesture started.
     */
    override fun hideProgress() {
        if (binding.swipeRefresh.isRefreshing) {
            binding.swipeRefresh.isRefreshing = false
        }
        hide(binding.addressProgressView.root)
    }

    /**
     * Reloads without cache, the same as a swipe refresh.
     */
    fun reloadAddresses() {
        loadAddresses(false)
    }

    private fun setupViews() {
        binding.toolbar.setTitle(R.string.address_title)
        binding.toolbar.setNavigationClickListener { goBack() }

        // The empty-state button shares this listener, so it opens the same add screen as the
        // toolbar action.
        val addAddressClick = View.OnClickListener { openAddAddress() }
        binding.toolbar.addAction(
            ToolbarAction().apply {
                setIcon(R.drawable.ic_add_circle)
                setOnClick { openAddAddress() }
            }
        )

        // When the district update succeeds, the basket is checked against the new branch data and
        // the screen closes.
        locationUpdater = LocationUpdater(updateView, branchUseCase, context).apply {
            districtSuccessCallback = { branchData ->
                basket.validateBasket(this@AddressFragment.context, branchData)
                goBack()
            }
        }

        // The adapter reports positions, and each handler checks the position against the current
        // list before using it.
        adapter = AddressAdapter(addresses).apply {
            binding.addressListRecycler.adapter = this
            binding.addressListRecycler.layoutManager = LinearLayoutManager(this@AddressFragment.context)

            onItemClick = { position -> onAddressClick(position) }
            onEditClick = { position -> openAddressDetails(position) }
            onDeleteClick = { position -> confirmDelete(position) }
        }

        with(binding) {
            addressEmptyNotify.run {
                setTexts(R.string.address_list_empty_title, R.string.address_list_empty_button)
                setOnButtonClickListener(addAddressClick)
            }

            swipeRefresh.run {
                setColorSchemeColors(*ColorUtils.getRefreshColors(this@AddressFragment.context))
                setOnRefreshListener { loadAddresses(false) }
            }
        }

        redirectMenuItem = arguments?.serializable(EXTRA_REDIRECT_MENU_ITEM)
    }

    private fun onAddressClick(position: Int) {
        if (addresses.isNotEmpty() && ListUtils.isValidIndex(addresses, position)) {
            selectAddress(addresses[position])
        } else {
            // The position is stale, so the list is loaded again
            loadAddresses(true)
        }
    }

    private fun selectAddress(address: Address) {
        val latitude = address.latitude
        val longitude = address.longitude
        // Without both coordinates no district can be looked up, so the update-address screen
        // opens with this address and the redirect item.
        if (latitude == null || longitude == null) {
            ResourceUtils.router().navigate(
                ScreenFactory.forAction(
                    null,
                    NavigationAction.UPDATE_ADDRESS,
                    address,
                    redirectMenuItem
                ),
                false
            )
        } else {
            val geolocationMode = SettingsPref.isGeolocationMode
            if (geolocationMode) {
                val point = GeoCoordinates(latitude.toDouble(), longitude.toDouble())
                // A null district shows an error dialog and leaves UserPref.userAddress unchanged.
                val district = DistrictLocator.findDistrict(point, LocationPref.city?.districts)
                if (district != null) {
                    UserPref.userAddress = address
                    // The address is saved before the district request, and the screen closes only
                    // in districtSuccessCallback.
                    locationUpdater?.updateDistrict(TAG, district)
                } else {
                    showAttentionFragmentDialog(
                        R.string.geolocation_point_choose_error,
                        action = {}
                    )
                }
            } else if (!geolocationMode) {
                // Without geolocation the address is stored directly, the host activity is
                // refreshed and the screen closes at once.
                UserPref.userAddress = address
                updateView?.refresh()
                goBack()
            }
        }
    }

    /**
     * After the server confirms, entries are removed by id rather than by position, so every entry
     * with that id goes even if the list was reloaded in between. No progress view is attached to
     * this callback.
     */
    private fun deleteAddress(id: Int) {
        val command = DeleteAddressCommand(id)
        val callback = ErrorLoadCallback<Any>().apply {
            setOnSuccess {
                addresses.removeAll { it.id == id }
                adapter?.notifyDataSetChanged()
                refreshEmptyState()
            }
        }
        norneNoController.execute(command, callback)
    }

    private fun openAddAddress() {
        ResourceUtils.router().navigate(ScreenFactory.addAddress(redirectMenuItem), false)
    }

    /**
     * A position outside the current list is stale, so the list is reloaded instead, as on the
     * click and delete paths.
     */
    private fun openAddressDetails(position: Int) {
        if (!ListUtils.isValidIndex(addresses, position)) return loadAddresses(true)
        ResourceUtils.router().navigate(
            ScreenFactory
                .addressDetails(addresses[position], ReturnMenuTypeItem.ADDRESS_LIST),
            false
        )
    }

    private fun confirmDelete(position: Int) {
        if (ListUtils.isValidIndex(addresses, position)) {
            // The address is captured when the dialog opens, so a later shift in positions cannot
            // change which entry gets deleted.
            val deletedAddress = addresses[position]

            // The address name is substituted into the confirmation string resource.
            val message = String.format(
                ResourceUtils.getString(R.string.address_delete),
                deletedAddress.name
            )

            showAttentionMessage(message) {
                // An address with a null id closes the dialog without deleting anything.
                addPositiveButton { deleteAddress(deletedAddress.id ?: return@addPositiveButton) }
                addNegativeButton { }
            }
        } else {
            loadAddresses(true)
        }
    }

    /**
     * useCache is passed to execute, so it is true on first start and after a stale position, and
     * false for manual refreshes. On success the list is replaced wholesale, and a null data field
     * leaves it empty, which shows the empty notice.
     */
    private fun loadAddresses(useCache: Boolean) {
        val command = GetAddressesCommand()
        val callback = ErrorLoadCallback<AddressesResponse>().apply {
            setProgress(this@AddressFragment)
            setCatchCache(true)
            setOnSuccess { response ->
                addresses.clear()
                response.data?.let { addresses.addAll(it) }
                adapter?.notifyDataSetChanged()
                refreshEmptyState()
            }
        }
        norneNoController.execute(command, callback, useCache)
    }

    private fun refreshEmptyState() {
        // After each load or delete, exactly one of the empty notice and the recycler is visible.
        val isEmpty = addresses.isEmpty()
        if (isEmpty) {
            show(binding.addressEmptyNotify)
            hide(binding.addressListRecycler)
        } else if (!isEmpty) {
            hide(binding.addressEmptyNotify)
            show(binding.addressListRecycler)
        }
    }

    private fun goBack() {
        ResourceUtils.router().goBack()
    }

}
