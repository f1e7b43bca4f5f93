/*
 * Shows the additional menu as a list: LeftMenuBuilder supplies the items, MenuAdapter draws them,
 * and clicks go to the host's callbacks as the item type. The view binding is held only between
 * onCreateView and onDestroyView. onViewCreated reads it to set up the toolbar and the list. The
 * screen title is set again on each onStart.
 */
package feature.additional

import actionbar.ActionBarController
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.ui.base.ToolbarFragment
import app.ui.binding.AdditionalBinding
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.managers.LeftMenuBuilder
import ru.NorneNo.EssentukiShawerma.R

class AdditionalMenuFragment : ToolbarFragment() {

    private var binding: AdditionalBinding? = null
    /**
     * Valid only from onCreateView until onDestroyView; reading it outside that window throws.
     */
    private val vb get() = binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = AdditionalBinding.inflate(inflater, container, false)
        return vb.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared with the view, so the old binding does not live on while the fragment sits
        // without one.
        binding = null
    }

    override fun onStart() {
        super.onStart()
        ActionBarController.setTitle(getString(R.string.general_additional))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar(vb.additionalToolbar)
        // Items are built once per view creation, so a recreated view gets a fresh list.
        val items = LeftMenuBuilder.build(context, true)
        val adapter = MenuAdapter()
        // If getContextCallbacks() returns null, the click is dropped without effect.
        adapter.onItemClick = {
            getContextCallbacks()?.openMenuItem(it, true)
        }
        adapter.setItems(items)
        vb.menuList.layoutManager = LinearLayoutManager(context)
        vb.menuList.adapter = adapter
        // With no item animator, rows are redrawn in place with no change animations.
        vb.menuList.itemAnimator = null
    }

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    companion object {
        /**
         * Factory that takes no arguments, so the fragment needs no saved arguments to rebuild.
         */
        fun newInstance() = AdditionalMenuFragment()
    }

}
