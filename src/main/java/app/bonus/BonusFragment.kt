/*
 * Shows the client's bonus list and loads it page by page through the bonus view. The view drives
 * loading: its load listener calls loadBonuses for the first page, and its load-more listener
 * calls loadBonusesById with the id to continue from. Each result goes back through setBonuses or
 * appendBonuses. In onStart the fragment asks the view whether it needs a reload, so returning to
 * the screen can refresh the list.
 */
package app.bonus

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import actionbar.ActionBarController
import app.bottomdialog.showAttentionFragmentDialog
import app.ui.base.BaseFragment
import app.ui.binding.BonusesBinding
import com.norneno.data.ws.response.ClientBonusesResponse
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.command.BonusesCommand
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.exception.NoInternetException
import ru.NorneNo.EssentukiShawerma.R

class BonusFragment : BaseFragment() {

    private var _binding: BonusesBinding? = null
    /**
     * Valid only while the view exists; checkNotNull throws outside the span from onCreateView to
     * onDestroyView.
     */
    private val binding get() = checkNotNull(_binding)

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        _binding = BonusesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        _binding = null
    }

    override fun onStart() {
        super.onStart()

        ActionBarController.setTitle(getString(R.string.title_bonuses))
        // A reload is only issued when the view reports it should reload, so coming back to the
        // screen does not always fetch again.
        if (binding.bonusesActivityView.shouldReload()) {
            binding.bonusesActivityView.reload(true)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.bonusesActivityView.setOnLoadListener { limit, showProgress, loadCache, clearCache ->
            loadBonuses(limit, showProgress, loadCache, clearCache)
        }

        binding.bonusesActivityView.setOnLoadMoreListener { limit, id ->
            loadBonusesById(limit, id)
        }
    }

    private fun loadBonuses(limit: Int, showProgress: Boolean, loadCache: Boolean, clearCache: Boolean) {
        // A null id asks for the first page of up to limit items, which setBonuses uses in place
        // of the current list.
        val command = BonusesCommand(limit, null)
        val callback = ErrorLoadCallback<ClientBonusesResponse>()
        if (showProgress) callback.setProgress(binding.bonusesActivityView)
        callback.setClearCache(clearCache)
        callback.setCatchCache(true)
        // Only a missing connection shows a dialog; every error, that one included, still calls
        // onLoadFailed.
        callback.setOnError { throwable ->
            if (throwable is NoInternetException) {
                showAttentionFragmentDialog(R.string.error_loading_bonuses, action = {})
            }
            binding.bonusesActivityView.onLoadFailed()
        }
        callback.setOnSuccess { data -> binding.bonusesActivityView.setBonuses(data) }
        // loadCache is passed to execute, so the view's load request decides whether cached data
        // may be used.
        norneNoController.execute(command, callback, loadCache)
    }

    private fun loadBonusesById(limit: Int, bonusId: String) {
        // A non-null bonusId makes this a next-page request; results are appended rather than
        // replacing the list; an error resets the view through onLoadFailed.
        val command = BonusesCommand(limit, bonusId)
        // Unlike loadBonuses, this request never shows progress, never clears the cache, and
        // passes no loadCache flag to execute.
        val callback = ErrorLoadCallback<ClientBonusesResponse>()
        callback.setCatchCache(true)
        callback.setOnError { binding.bonusesActivityView.onLoadFailed() }
        callback.setOnSuccess { newData -> binding.bonusesActivityView.appendBonuses(newData) }
        norneNoController.execute(command, callback)
    }

    companion object {

        fun create(): BonusFragment {
            return BonusFragment()
        }
    }
}
