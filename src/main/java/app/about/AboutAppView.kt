/*
 * Shows the app version and a list of document links, with a retry control for when loading ends
 * with nothing shown. The version label counts taps and opens the developer settings screen on the
 * fifth. showDocuments rebuilds the list. The LoadingProgress pair toggles the progress view, and
 * hideProgress decides whether retry is visible.
 */
package app.about

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import app.widget.LoadingProgress
import com.norneno.data.ws.response.DocumentsResponse
import com.norneno.presentation.base.view.ProgressView
import navigation.ScreenFactory
import ru.NorneNo.EssentukiShawerma.R
import utils.RouterHolder

/** The app version and the legal documents; five taps on the version open the developer settings. */
class AboutAppView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), LoadingProgress {

    private val documents: LinearLayout by lazy { findViewById(R.id.aboutAppDocuments) }
    private val retry: TextView by lazy { findViewById(R.id.aboutAppRetry) }
    private val progress: ProgressView by lazy { findViewById(R.id.aboutAppProgress) }
    /**
     * Taps since the last navigation. Nothing resets it over time, so five slow taps still count.
     */
    private var versionTaps = 0

    override fun onFinishInflate() {
        super.onFinishInflate()
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        findViewById<TextView>(R.id.aboutAppVersion).apply {
            // versionName can be null, in which case an empty string is formatted in its place.
            text = context.getString(R.string.about_app_version, info.versionName ?: "")
            setOnClickListener {
                // Pre-increment: taps one to four do nothing. The fifth navigates and resets the
                // counter, so the tenth tap opens the screen again.
                if (++versionTaps == DEVELOPER_TAPS) {
                    versionTaps = 0
                    RouterHolder.getRouter().navigateTo(ScreenFactory.developerSettingsScreen())
                }
            }
        }
    }

    fun setRetryAction(action: () -> Unit) = retry.setOnClickListener { action() }

    fun showDocuments(response: DocumentsResponse) {
        // Old rows are removed first, so a repeated load does not duplicate the list.
        documents.removeAllViews()
        retry.isVisible = false
        response.documents.forEach { document ->
            documents.addView(TextView(context).apply {
                text = document.name
                val padding = resources.getDimensionPixelSize(R.dimen.account_padding)
                setPadding(padding, padding, padding, padding)
                setOnClickListener {
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
                    // Activity.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(document.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            })
        }
    }

    override fun showProgress() {
        retry.isVisible = false
        progress.showProgress()
    }

    override fun hideProgress() {
        progress.hideProgress()
        // Retry shows only when the list is still empty. A reload that fails after an earlier
        // success keeps the old rows and shows no retry.
        retry.isVisible = documents.childCount == 0
    }

    companion object {
        private const val DEVELOPER_TAPS = 5
    }
}
