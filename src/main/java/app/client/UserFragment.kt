/*
 * Runs the user profile screen: it loads the client, saves edits, signs out, and requests a data
 * export or deletion. Each action builds a command and an ErrorLoadCallback that shows progress on
 * userView, and runs them through norneNoController. Responses lead to dialogs, toolbar refreshes,
 * session changes in UserPref, or navigation. Views get listeners in onViewCreated, which then
 * triggers the first load. userView is cleared in onDestroyView, so later callbacks skip their
 * view updates through safe calls.
 */
package app.client

import actionbar.ActionBarController
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.bottomdialog.ResourceUtils
import app.bottomdialog.showAttentionFragmentDialogDefaults
import app.bottomdialog.showAttentionMessageDefaults
import app.ui.base.ToolbarFragment
import com.norneno.data.dto.Gender
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.ClientResponse
import com.norneno.data.ws.response.SuccessResponse
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.cache.BranchDataCache
import com.norneno.domain.command.ClientCommand
import com.norneno.domain.command.DeleteUserDataCommand
import com.norneno.domain.command.DownloadUserDataCommand
import com.norneno.domain.command.SignOutClientCommand
import com.norneno.domain.command.UpdateClientCommand
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.exception.NoInternetException
import com.norneno.domain.exception.SessionNotFountException
import com.norneno.domain.exception.UpdateBirthdayException
import navigation.ScreenFactory
import ru.NorneNo.EssentukiShawerma.R
import user.UserView

class UserFragment : ToolbarFragment() {

    private var userView: UserView? = null

    /**
     * A successful response shows a message, clears the session, resets all settings and navigates
     * to the main screen. If isSuccess is false, only a failure message appears and the session is
     * kept.
     */
    private fun deleteUserData() {
        val command = DeleteUserDataCommand()
        val callback = ErrorLoadCallback<SuccessResponse>().apply {
            setProgress(userView)
            setOnError {
                // Only a missing connection produces a message; any other error is ignored here.
                when (it) {
                    is NoInternetException -> showAttentionMessageDefaults(ResourceUtils.getString(R.string.error_loading), acceptAction = {})
                }
            }
            setOnSuccess {
                if (it.isSuccess) {
                    showAttentionMessageDefaults(ResourceUtils.getString(R.string.delete_data_success), acceptAction = {})
                    UserPref.clearSession()
                    norneNoController.resetAllSettings(true)
                    ResourceUtils.getNavigator().navigate(ScreenFactory.mainScreen())
                } else {
                    showAttentionMessageDefaults(ResourceUtils.getString(R.string.delete_data_unsuccess), acceptAction = {})
                }
            }
        }
        norneNoController.execute(command, callback)
    }

    private fun downloadUserData(email: String) {
        // The address is checked locally against Android's email pattern. An invalid one shows an
        // error and sends no request.
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            val command = DownloadUserDataCommand(email)
            val callback = ErrorLoadCallback<SuccessResponse>().apply {
                setProgress(userView)
                setOnError {
                    when (it) {
                        is NoInternetException -> showAttentionMessageDefaults(ResourceUtils.getString(R.string.error_loading), acceptAction = {})
                    }
                }
                setOnSuccess {
                    if (it.isSuccess) {
                        showAttentionMessageDefaults(ResourceUtils.getString(R.string.download_data_success), acceptAction = {})
                    } else {
                        showAttentionMessageDefaults(ResourceUtils.getString(R.string.download_data_unsuccess), acceptAction = {})
                    }
                }
            }
            norneNoController.execute(command, callback)
        } else {
            showAttentionMessageDefaults(ResourceUtils.getString(R.string.error_email), acceptAction = {})
        }
    }

    /**
     * The first load uses the default true for the last argument of execute; the refresh button
     * passes false.
     */
    private fun loadClient(loadCache: Boolean = true) {
        val command = ClientCommand()
        val callback = ErrorLoadCallback<ClientResponse>().apply {
            setProgress(userView)
            setCatchCache(true)
            setOnError {
                when (it) {
                    is SessionNotFountException -> {
                        // A lost session sends the user back to the menu instead of showing an
                        // error.
                        getContextCallbacks()?.navigateTo(MenuTypeItem.MENU)
                    }
                    is NoInternetException -> {
                        showAttentionFragmentDialogDefaults(R.string.client_error_update, acceptAction = {})
                    }
                }
            }
            setOnSuccess {
                // The toolbar is refreshed before the client data is drawn into the view.
                getFragmentCallbacks()?.updateToolbar()
                userView?.showClient(it.data)
            }
        }
        norneNoController.execute(command, callback, loadCache)
    }

    /**
     * logout runs on both success and error, so the local session is always ended even if the
     * server call fails.
     */
    private fun signOutClient() {
        val command = SignOutClientCommand()
        val callback = ErrorLoadCallback<ClientResponse>().apply {
            setProgress(userView)
            setOnSuccess { logout() }
            setOnError { logout() }
        }
        norneNoController.execute(command, callback)
    }

    /**
     * Clears the controller cache, session id and stored address before navigating. Navigation
     * goes to MENU first and then PROFILE, both with the flag set to true.
     */
    private fun logout() {
        norneNoController.clearCache(true)
        getFragmentCallbacks()?.updateToolbar()
        UserPref.saveSessionId(null)
        UserPref.clearUserAddress()
        getContextCallbacks()?.navigateTo(MenuTypeItem.MENU, true)
        getContextCallbacks()?.navigateTo(MenuTypeItem.PROFILE, true)
    }

    /**
     * name, birthday and gender come from the view's update listener. birthday and gender may be
     * null.
     */
    private fun updateClient(name: String, birthday: String?, gender: Gender?) {
        val command = UpdateClientCommand(name, birthday, gender)
        val callback = ErrorLoadCallback<ClientResponse>().apply {
            setProgress(userView)
            setClearCache(true)
            setOnError {
                when (it) {
                    is UpdateBirthdayException -> {
                        showAttentionFragmentDialogDefaults(R.string.general_error_birthday, acceptAction = {})
                    }
                    is NoInternetException -> {
                        showAttentionFragmentDialogDefaults(R.string.client_error_update, acceptAction = {})
                    }
                    is SessionNotFountException -> {
                        getContextCallbacks()?.navigateTo(MenuTypeItem.MENU)
                    }
                }
                // Progress is hidden for every error, including types not matched above.
                userView?.hideProgress()
            }
            setOnSuccess {
                // Branch data is cleared on every successful update, before the toolbar and view
                // are refreshed.
                BranchDataCache.clear()
                getFragmentCallbacks()?.updateToolbar()
                userView?.onClientUpdated()
                showAttentionFragmentDialogDefaults(R.string.client_updated, acceptAction = {})
            }
        }
        norneNoController.execute(command, callback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Declares that this fragment contributes to the options menu.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference means callbacks that arrive after the view is gone skip their
        // userView calls.
        userView = null
    }

    override fun onStart() {
        super.onStart()
        ActionBarController.setTitle(getString(R.string.client_title))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listener setup only forwards view events to the private methods above.
        userView = (view.findViewById<View>(R.id.userView) as UserView).apply {

            toolbar?.let { toolbar ->
                setupToolbar(toolbar)
                toolbar.setTitle(R.string.client_title)
            }

            setOnUpdateClick { name, birthday, gender ->
                updateClient(name, birthday, gender)
            }
            setOnRefreshClick {
                loadClient(false)
            }
            setOnSignOutClick {
                signOutClient()
            }
            setOnDownloadDataClick { email ->
                downloadUserData(email)
            }
            setOnDeleteDataClick {
                deleteUserData()
            }
        }
        // Runs after the listeners are attached, so the refresh and update paths are ready when
        // data arrives.
        loadClient()
    }

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    companion object {
        fun newInstance() = UserFragment()
    }
}
