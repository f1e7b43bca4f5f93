/*
 * Fills an inflated company screen with name, description, phones, schedule, contacts, social
 * links and pickup addresses, hiding any text field left empty. Child views are looked up lazily
 * because they exist only after inflation. showAbout makes the content visible, and hideProgress
 * shows the reload button only while the content is hidden. A load that ends without data
 * therefore leaves the button showing.
 */
package com.norneno.presentation.feature.about.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.widget.LoadingProgress
import com.norneno.data.dto.about.About
import com.norneno.data.dto.pickup.PickupAddress
import com.norneno.presentation.base.view.ProgressView
import navigation.ScreenFactory
import ru.NorneNo.EssentukiShawerma.R
import utils.RouterHolder

/** The company card: description, phones, schedule, pickup addresses and social networks. */
class AboutView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), LoadingProgress {

    private val scroll: ScrollView by lazy { findViewById(R.id.aboutScroll) }
    private val content: LinearLayout by lazy { findViewById(R.id.aboutContent) }
    private val reload: TextView by lazy { findViewById(R.id.aboutReload) }
    private val progress: ProgressView by lazy { findViewById(R.id.aboutProgress) }

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<TextView>(R.id.aboutApp).setOnClickListener {
            RouterHolder.getRouter().navigateTo(ScreenFactory.aboutAppScreen())
        }
    }

    fun setOnReloadListener(listener: () -> Unit) {
        // The reload button and the parent's pull-to-refresh call the same listener, and the
        // refresh spinner is turned off at once. The parent is checked when this is called, so the
        // view must already sit in a SwipeRefreshLayout for pull-to-refresh to work.
        reload.setOnClickListener { listener() }
        (parent as? SwipeRefreshLayout)?.setOnRefreshListener {
            (parent as SwipeRefreshLayout).isRefreshing = false
            listener()
        }
    }

    fun showAbout(about: About, phone: String?, days: String?, pickupAddresses: List<PickupAddress>?) {
        reload.isVisible = false
        scroll.isVisible = true
        text(R.id.aboutName, about.name)
        text(R.id.aboutDescription, about.description)
        // The passed phone comes first and duplicates are dropped: "1" with phones ["1", "2"]
        // shows "1" and "2" on two lines.
        text(R.id.aboutPhones, (listOfNotNull(phone) + about.phones).distinct().joinToString("\n"))
        // A passed schedule wins over the company's own.
        text(R.id.aboutSchedule, days ?: about.workTime?.daysGlued)
        text(R.id.aboutContacts, listOfNotNull(about.email, about.site).joinToString("\n"))
        val socials = findViewById<LinearLayout>(R.id.aboutSocials)
        // Rows are rebuilt on each call so repeated loads do not stack links.
        socials.removeAllViews()
        about.socialNetworks.forEach { network ->
            socials.addView(row(network.name) {
                // NEW_TASK lets the link open even when the view's context is not an activity.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(network.link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            })
        }
    }

    fun showPickupAddresses(pickupAddresses: MutableList<*>?) {
        val list = findViewById<LinearLayout>(R.id.aboutPickups)
        list.removeAllViews()
        // Entries of other types are skipped, and the title is hidden when no row was added.
        pickupAddresses?.filterIsInstance<PickupAddress>()?.forEach { list.addView(row(it.getShowingPickupAddress(), null)) }
        findViewById<TextView>(R.id.aboutPickupsTitle).isVisible = list.childCount > 0
    }

    /**
     * One Runnable instance, so release can cancel a pending scroll.
     */
    private val scrollAction = Runnable { scroll.smoothScrollTo(0, findViewById<TextView>(R.id.aboutScheduleTitle).top) }

    /**
     * Posted so it runs after layout, when the schedule title's top is known.
     */
    fun scrollToSchedule() = scroll.post(scrollAction)

    fun release() {
        scroll.removeCallbacks(scrollAction)
    }

    private fun text(id: Int, value: String?) = findViewById<TextView>(id).run {
        text = value
        isVisible = !value.isNullOrEmpty()
    }

    private fun row(value: String, click: (() -> Unit)?) = TextView(context).apply {
        text = value
        setPadding(padding, padding / 2, padding, padding / 2)
        click?.let { action -> setOnClickListener { action() } }
    }

    private val padding get() = resources.getDimensionPixelSize(R.dimen.account_padding)

    override fun showProgress() = progress.showProgress()

    override fun hideProgress() {
        progress.hideProgress()
        reload.isVisible = !scroll.isVisible
    }
}
