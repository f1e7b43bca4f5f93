/*
 * Shows a list of branches passed in through the fragment's arguments and handles the user's
 * choice of one. `newInstance` packs the title, request key, flags and list into a bundle, and
 * `onViewCreated` reads that bundle to set up the toolbar, the list view and a search action. When
 * an item is picked, `applyLocation` either sends the chosen id back under the request key, or,
 * with `update_district` set and a matching district, starts a district update through
 * `LocationUpdater`. In that case the success callback returns `true` to the caller and closes the
 * screen. The tag `location_list` is shared by `updateDistrict` and the detach call in
 * `onDestroyView`.
 */
package app.feature.locations

import actionbar.ActionBarController
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.bottomdialog.ResourceUtils
import app.bottomdialog.invisible
import app.bottomdialog.serializable
import app.bottomdialog.show
import app.ui.base.BaseFragment
import app.ui.base.LocationUpdater
import app.ui.binding.LocationListBinding
import app.ui.toolbar.ToolbarAction
import com.norneno.data.dto.locations.LocationModel
import com.norneno.data.pref.LocationPref
import com.norneno.data.ws.response.BranchDataResponse
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.useCase.BranchUseCase
import javax.inject.Inject
import locations.DistrictHelper
import navigation.ActivityResultBus
import offers.UpdateView
import ru.NorneNo.EssentukiShawerma.R

class LocationListFragment : BaseFragment() {

    @Inject
    lateinit var branchUseCase: BranchUseCase
    private var binding: LocationListBinding? = null
    private var locationUpdater: LocationUpdater? = null
    private var updateView: UpdateView? = null

    /**
     * Throws if called before `onCreateView` or after `onDestroy` has cleared the binding, so
     * listeners that call it depend on the binding still being set.
     */
    private fun requireBinding(): LocationListBinding = binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = LocationListBinding.inflate(inflater, container, false)
        return requireBinding().root
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Uses the same `location_list` tag that `applyLocation` passes to `updateDistrict`.
        branchUseCase.detach("location_list")
    }

    override fun onStart() {
        super.onStart()
        // Reapplied on every start; a missing argument gives an empty title.
        ActionBarController.setScreenTitle(arguments?.getString("location_title") ?: "")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws `ClassCastException` if the hosting activity does not implement `UpdateView`.
        updateView = activity as UpdateView
        val title = arguments?.getString("location_title") ?: ""

        requireBinding().run {
            locationListToolbar.title = title
            locationListToolbar.setNavigationClickListener {
                ResourceUtils.getRouter().exit()
            }
        }

        // Branches travel in the arguments, so each list keeps its own and a restored screen
        // still has them; with none the screen stays empty apart from the toolbar.
        val branches = arguments?.serializable<ArrayList<LocationModel>>("location_list").orEmpty()
        if (branches.isEmpty()) {
            return
        }

        // Created only when there are branches, so `applyLocation` finds it null on an empty list.
        locationUpdater = LocationUpdater(updateView, branchUseCase, context)
        // Runs once a district update succeeds: the basket is checked against the new branch
        // and the caller is told the district changed before leaving.
        val callback = { response: BranchDataResponse ->
            basket.validateBasket(context, response)
            arguments?.getString("location_key")?.let { ActivityResultBus.setResult(this, it, true) }
            ResourceUtils.getRouter().exit()
        }
        locationUpdater?.districtSuccessCallback = callback
        requireBinding().listView.run {
            // The map shows only when `show_map` is true; missing arguments count as false.
            setMapVisible(
                arguments?.getBoolean("show_map") == true
            )
            setItems(branches)
            // The selected item's nullable id goes straight to `applyLocation`.
            setOnItemSelected {
                applyLocation(it)
            }
            initList()
            setOnSearchVisibilityChanged {
                // The toolbar is hidden while search is shown and shown again when search closes.
                if (it) {
                    invisible(requireBinding().locationListToolbar)
                } else {
                    show(requireBinding().locationListToolbar)
                }
            }
        }

        requireBinding().locationListToolbar.addAction(ToolbarAction().apply {
            setIcon(R.drawable.ic_action_search)
            // Opening search triggers the visibility listener above, which hides the toolbar.
            setOnClick {
                requireBinding().listView.setSearchVisible(true)
            }
        })
    }

    private fun applyLocation(modelId: String?) {
        val locationKey = arguments?.getString("location_key")
        // A null id or a missing request key closes the screen with no result.
        if (modelId == null || locationKey == null) {
            ResourceUtils.getRouter().exit()
            return
        }
        val update: Boolean = arguments?.getBoolean("update_district") == true
        // For example, with `update_district` true and an id whose district `findDistrict` finds,
        // the update runs and the caller later gets `true`. If no district is found, execution
        // falls through and the id itself is sent back.
        if (update == true) {
            val city = LocationPref.city
            val district = DistrictHelper.findDistrict(modelId, city?.districts)
            if (district != null) {
                // Exit happens in the success callback, which returns true to the caller on this
                // path.
                locationUpdater?.updateDistrict("location_list", district)
                return
            }
        }
        // The caller receives the selected id string under the request key it supplied.
        ActivityResultBus.setResult(this, locationKey, modelId)
        ResourceUtils.getRouter().exit()
    }

    companion object {
        fun newInstance(
            title: String,
            list: ArrayList<LocationModel>?,
            requestKey: String,
            updateDistrict: Boolean,
            showMap: Boolean,
        ): LocationListFragment {
            // These keys must match the ones read in `onViewCreated` and `applyLocation`.
            val bundle = Bundle()
            bundle.putString("location_title", title)
            bundle.putString("location_key", requestKey)
            bundle.putBoolean("update_district", updateDistrict)
            bundle.putBoolean("show_map", showMap)
            // A null list stores no branches, so the new screen shows no items.
            bundle.putSerializable("location_list", list)

            val fragment = LocationListFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun injectComponent(appComponent: AppComponent) {
        // Fills the injected `branchUseCase`, which `onDestroyView` and `LocationUpdater` rely on.
        appComponent.inject(this)
    }
}
