/*
 * Shows the about-app screen, whose root view also acts as the progress target and document list.
 * After the view is created, it wires a retry action, sets up the toolbar and loads documents
 * through the inherited norneNoController, which reports back to the view through a callback. The
 * view reference lives only between onViewCreated and onDestroyView, so view updates from later
 * callbacks are skipped.
 */
package app.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import actionbar.ActionBarController
import app.bottomdialog.resString
import app.bottomdialog.showAttentionMessage
import app.ui.base.ToolbarFragment
import com.norneno.data.ws.response.DocumentsResponse
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.command.GetDocumentsCommand
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.exception.NoInternetException
import com.norneno.presentation.base.view.toolbar.FSToolbar
import ru.NorneNo.EssentukiShawerma.R

class AboutAppFragment : ToolbarFragment() {

    private var aboutView: AboutAppView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_about_app, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the callback lambdas, which read this field when they run, skip view updates
        // once the view is destroyed.
        aboutView = null
    }

    override fun injectComponent(appComponent: AppComponent) {
        appComponent.inject(this)
    }

    override fun onStart() {
        super.onStart()
        ActionBarController.setTitle(getString(R.string.about_app))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout's root must be an AboutAppView, or this cast throws a ClassCastException.
        aboutView = view as AboutAppView
        // Retrying from the view reloads the documents
        aboutView?.setRetryAction { loadDocuments() }
        setupToolbar(view.findViewById<FSToolbar>(R.id.about_app_toolbar))
        loadDocuments()
    }

    private fun loadDocuments() {
        val command = GetDocumentsCommand()
        val callback = ErrorLoadCallback<DocumentsResponse>()
        // Read once here, so progress goes to the view that existed when the load started.
        callback.progress = aboutView
        callback.onSuccess = {
            aboutView?.showDocuments(it)
        }
        // Only NoInternetException shows a message; any other error is ignored here.
        callback.onError = {
            if (it is NoInternetException) {
                showAttentionMessage(R.string.error_loading.resString()) { }
            }
        }

        norneNoController.execute(command, callback)
    }

    companion object {

        fun create(): AboutAppFragment {
            return AboutAppFragment()
        }
    }
}
