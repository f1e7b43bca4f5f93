/*
 * Profile screen view. It finds its child views lazily by id and fills them from a Client in
 * showClient, keeping that client for the card button. Save, refresh, sign-out, download and
 * delete clicks become calls of listeners that the owner registers through the setOn methods.
 * Bonuses and the client card open through RouterHolder's router, wired once in onFinishInflate.
 * Save reads the fields at click time, delete asks for confirmation first, and progress is shown
 * and hidden through LoadingProgress.
 */
package user

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioGroup
import android.widget.TextView
import app.bottomdialog.hideKeyboard
import app.widget.LoadingProgress
import com.norneno.data.dto.Client
import com.norneno.data.dto.Gender
import com.norneno.data.dto.vacancies.ClientCardType
import com.norneno.presentation.base.view.ProgressView
import com.norneno.presentation.base.view.toolbar.FSToolbar
import navigation.ScreenFactory
import ru.NorneNo.EssentukiShawerma.R
import utils.RouterHolder

/** The profile: the client's data to edit, the bonuses and client card, sign-out and personal data requests. */
class UserView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), LoadingProgress {

    /**
     * Looked up on every access, and may be null.
     */
    val toolbar: FSToolbar? get() = findViewById(R.id.userToolbar)
    /**
     * Lazy, so the lookup waits until the view is inflated and the children exist.
     */
    private val phone: TextView by lazy { findViewById(R.id.userPhone) }
    private val name: EditText by lazy { findViewById(R.id.userName) }
    private val birthday: EditText by lazy { findViewById(R.id.userBirthday) }
    private val gender: RadioGroup by lazy { findViewById(R.id.userGender) }
    private val email: EditText by lazy { findViewById(R.id.userEmail) }
    private val progress: ProgressView by lazy { findViewById(R.id.userProgress) }
    /**
     * The client last passed to showClient; null until then.
     */
    private var client: Client? = null

    /**
     * The children exist only once inflation has finished, so the listeners are attached here.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<TextView>(R.id.userBonuses).setOnClickListener {
            RouterHolder.getRouter().navigateTo(ScreenFactory.bonusesScreen())
        }
        findViewById<TextView>(R.id.userCard).setOnClickListener {
            // Does nothing while there is no client or the client has no card code.
            client?.cardCode?.let { RouterHolder.getRouter().navigateTo(ScreenFactory.clientCardScreen(it, ClientCardType.QR_CODE)) }
        }
    }

    fun setOnUpdateClick(listener: (name: String, birthday: String?, gender: Gender?) -> Unit) = click(R.id.userSave) {
        // With no button checked, checkedRadioButtonId is -1 and the gender goes out as null.
        val gender = when (gender.checkedRadioButtonId) {
            R.id.userMale -> Gender.MALE
            R.id.userFemale -> Gender.FEMALE
            else -> null
        }
        // The name is trimmed but may be empty; a birthday of only spaces becomes null.
        listener(name.text.toString().trim(), birthday.text.toString().trim().ifEmpty { null }, gender)
    }

    fun setOnRefreshClick(listener: () -> Unit) = click(R.id.userRefresh, listener)

    fun setOnSignOutClick(listener: () -> Unit) = click(R.id.userSignOut, listener)

    fun setOnDownloadDataClick(listener: (email: String) -> Unit) = click(R.id.userDownload) { listener(email.text.toString().trim()) }

    fun setOnDeleteDataClick(listener: () -> Unit) = click(R.id.userDelete) {
        // The listener runs only from the positive button; cancel just dismisses.
        AlertDialog.Builder(context)
            .setMessage(R.string.user_delete_confirm)
            .setPositiveButton(R.string.user_delete) { _, _ -> listener() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * One listener per id; calling a setter again replaces the earlier listener.
     */
    private fun click(id: Int, action: () -> Unit) = findViewById<TextView>(id).setOnClickListener { action() }

    /**
     * A null client empties the fields, since setText(null) shows empty text, and clears the
     * gender.
     */
    fun showClient(client: Client?) {
        this.client = client
        phone.text = client?.phone?.number
        name.setText(client?.name)
        birthday.setText(client?.dateOfBirth)
        email.setText(client?.email)
        when (client?.gender) {
            Gender.MALE -> gender.check(R.id.userMale)
            Gender.FEMALE -> gender.check(R.id.userFemale)
            null -> gender.clearCheck()
        }
    }

    /**
     * Hides the progress view, then the keyboard.
     */
    fun onClientUpdated() {
        hideProgress()
        hideKeyboard()
    }

    override fun showProgress() = progress.showProgress()

    override fun hideProgress() = progress.hideProgress()
}
