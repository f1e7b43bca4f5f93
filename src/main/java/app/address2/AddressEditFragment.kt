/*
 * Edits one delivery address in a fragment whose root view is an AddressDetailsView2.
 * onViewCreated fills that view with the region's address fields and the address from the
 * arguments, and the view's save callback hands the edited address to saveAddress. saveAddress
 * sends it with SendAddressCommand through norneNoController. On success it may update the stored
 * user address, then navigates by the redirect item from the arguments and makes any
 * AddressFragment in the parent manager reload. Arguments must come from newInstance, since its
 * keys are private.
 */
package app.address2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import actionbar.ActionBarController
import address.AddressDetailsView2
import app.bottomdialog.BundleUtils
import app.bottomdialog.ResourceUtils
import app.bottomdialog.showAttentionFragmentDialog
import app.bottomdialog.showAttentionMessage
import app.order.info.PersonalInfoFragment
import app.options.FragmentInjector
import app.ui.base.BaseFragment
import app.ui.binding.FragmentAddressBinding
import com.norneno.data.dto.PersonalFields
import com.norneno.data.dto.ReturnMenuTypeItem
import com.norneno.data.dto.address.Address
import com.norneno.data.dto.address.AddressType
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.SendAddressResponse
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.command.SendAddressCommand
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.exception.NoInternetException
import navigation.ScreenFactory
import offers.UpdateView
import ru.NorneNo.EssentukiShawerma.R
import ui.dialog.DialogButtons

class AddressEditFragment : BaseFragment() {

    /**
     * Null when the inflated root is not an AddressDetailsView2, in which case every call on it
     * below does nothing.
     */
    private var addressView: AddressDetailsView2? = null

    var updateView: UpdateView? = null
        private set

    private var binding: FragmentAddressBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroy clears binding.
     */
    private val layoutBinding get() = binding!!

    /**
     * Read from the arguments at the end of onViewCreated; null falls to the else branch of the
     * navigation in saveAddress.
     */
    private var redirectMenuItem:ReturnMenuTypeItem? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        binding = FragmentAddressBinding.inflate(inflater, container, false)

        return layoutBinding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }

    override fun onStart() {
        super.onStart()
        ActionBarController.setTitle(getString(R.string.general_new))

    }

    private fun saveAddress(address: Address) {
        val addressName = address.name

        // A null or empty name gets the localized description of the address type, or of HOME when
        // the type is null, so a retry sends the filled name too.
        if (addressName.isNullOrEmpty()) {
            address.name = ResourceUtils.getString(
                address.type?.descriptionInt ?: AddressType.HOME.descriptionInt
            )
        }

        val callback = ErrorLoadCallback<SendAddressResponse>().apply {
            progress = addressView
            // Only a NoInternetException shows a dialog. Retry calls saveAddress again with the
            // same address object, building a new command and callback.
            onError = { error ->
                if (error is NoInternetException) {
                    showAttentionFragmentDialog(
                        this@AddressEditFragment,
                        R.string.error_create_address
                    ) {
                        DialogButtons.addButton(
                            this,
                            R.string.general_repeat,
                            retry = { saveAddress(address) }
                        )
                        DialogButtons.addCloseButton(this,
                            close = {})
                    }
                }
            }
            // The stored user address is replaced only when it has a non-null id equal to the
            // saved one, so the activity refreshes just for the address in use.
            onSuccess = {
                updateView?.hideProgress()
                val screens = parentFragmentManager

                val currentAddress = UserPref.userAddress
                if (currentAddress.id != null && currentAddress.id == address.id) {
                    UserPref.userAddress = address
                    updateView?.refreshAddress()
                }

                when(redirectMenuItem){
                    // Returning to order details always makes the saved address the user's
                    // address, but navigates only when PersonalInfoFragment holds a cached sum.
                    ReturnMenuTypeItem.ORDER_DETAILS->{
                        UserPref.userAddress = address
                        updateView?.refreshAddress()

                        val sum = PersonalInfoFragment.cachedSum
                        if (sum!=null){
                            ResourceUtils.router().navigateTo(ScreenFactory.orderDetails(sum.toDouble()))
                        }
                    }

                    // Every other value, null included, goes to ScreenFactory.returnTo.
                    ReturnMenuTypeItem.ADDRESS_LIST->ResourceUtils.router().back()
                    else->ResourceUtils.router().navigateTo(ScreenFactory.returnTo(redirectMenuItem))
                }
                // The address list gone back to fetches the addresses again, so it shows and uses the saved values.
                screens.executePendingTransactions()
                screens.fragments.filterIsInstance<AddressFragment>().forEach { it.reloadAddresses() }


            }
        }
        val command = SendAddressCommand(address)

        norneNoController.execute(command, callback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        FragmentInjector.inject(this)
        addressView = view as? AddressDetailsView2
        // The hosting activity must implement UpdateView, or this cast throws.
        updateView = activity as UpdateView
        val regionalSettings = SettingsPref.regionalSettings


        // Without a non-empty ADDRESS field list in the regional settings, the whole setup is
        // skipped and the router goes back.
        regionalSettings?.fields?.get(PersonalFields.ADDRESS)?.takeUnless { it.isEmpty() }?.let {
            val fields = mutableMapOf(PersonalFields.ADDRESS to it)
            addressView?.setFields(fields)

            val address = arguments?.let {
                BundleUtils.getParcelable(
                    it,
                    KEY_ADDRESS,
                    Address::class
                )
            }
            address?.let {
                addressView?.setAddress(address)
            }


            // A missing address, or one without an id, counts as new; an existing id means
            // editing.
            if (address?.id==null){
                binding!!.toolbar.setTitle(R.string.general_new)
            }
            else{
                binding!!.toolbar.setTitle(R.string.general_change)
            }


            binding!!.toolbar.setNavigationClickListener { ResourceUtils.router().back() }

            addressView?.setListeners(
                { saveAddress(it) },
                { message ->
                    showAttentionMessage(this, message) {
                        DialogButtons.addCloseButton(this, close = {})
                    }
                })

            redirectMenuItem = arguments?.let { BundleUtils.getSerializable(it, EXTRA_REDIRECT_MENU_ITEM, ReturnMenuTypeItem::class) }



        } ?: ResourceUtils.router().back()

    }

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    companion object {
        private const val KEY_ADDRESS = "key_address"
        private const val EXTRA_REDIRECT_MENU_ITEM = "EXTRA_REDIRECT_MENU_ITEM"

        /**
         * Both values may be null; a null address opens an empty form titled as new.
         */
        fun newInstance(address: Address?, returnMenuItem:ReturnMenuTypeItem?): AddressEditFragment {
            val args = Bundle()
            args.putParcelable(KEY_ADDRESS, address)
            args.putSerializable(EXTRA_REDIRECT_MENU_ITEM, returnMenuItem)
            val fragment = AddressEditFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
