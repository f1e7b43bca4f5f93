/*
 * Shows one of the four AuthState steps and writes what that step collects into the bound AuthDto.
 * bindAuth must come before the action is pressed, since a click with no bound auth is ignored.
 * updateMethods should come before setState so the PIN title can tell a call code from SMS.
 * setState sets which inputs are visible, and the click copies only the visible ones into the dto.
 */
package app.auth.code

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import app.bottomdialog.showKeyboard
import app.widget.LoadingProgress
import com.norneno.data.dto.FieldError
import com.norneno.data.dto.auth.AuthDto
import com.norneno.data.dto.auth.AuthMethodTypes
import com.norneno.data.dto.auth.AuthMethods
import com.norneno.presentation.base.view.ProgressView
import ru.NorneNo.EssentukiShawerma.R

/** The second sign-in step: the code, the sign-up fields, a call to make or a Telegram link to open. */
class AuthCodeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), LoadingProgress {

    private val title: TextView by lazy { findViewById(R.id.authCodeTitle) }
    private val code: EditText by lazy { findViewById(R.id.authCodeInput) }
    private val signUp: android.view.View by lazy { findViewById(R.id.authSignUpFields) }
    private val name: EditText by lazy { findViewById(R.id.authName) }
    private val birthday: EditText by lazy { findViewById(R.id.authBirthday) }
    private val fieldError: TextView by lazy { findViewById(R.id.authFieldError) }
    private val action: TextView by lazy { findViewById(R.id.authCodeAction) }
    private val progress: ProgressView by lazy { findViewById(R.id.authCodeProgress) }

    /**
     * Changed in place by the action click and by onCaptchaError. The listener receives this same
     * object.
     */
    private var auth: AuthDto? = null

    var authMethods: AuthMethods? = null
        private set

    fun bindAuth(auth: AuthDto) {
        this.auth = auth
    }

    fun updateMethods(methods: AuthMethods?) {
        authMethods = methods
    }

    fun setState(state: AuthState) {
        // PHONE_CALL and TELEGRAM hide both inputs, leaving only the title and the action.
        code.isVisible = state == AuthState.PIN
        signUp.isVisible = state == AuthState.SIGN_UP
        title.text = when (state) {
            // The call-code wording is used only when the current method is CALL_CODE. A null
            // authMethods gives the SMS title.
            AuthState.PIN -> context.getString(
                if (authMethods?.current == AuthMethodTypes.CALL_CODE) R.string.auth_code_call_title else R.string.auth_code_sms_title,
                auth?.phone.orEmpty()
            )
            AuthState.SIGN_UP -> context.getString(R.string.auth_sign_up_title)
            AuthState.PHONE_CALL -> context.getString(R.string.auth_phone_call_title, auth?.callPhone.orEmpty())
            AuthState.TELEGRAM -> context.getString(R.string.auth_telegram_title)
        }
        action.setText(
            when (state) {
                AuthState.PIN -> R.string.auth_code_confirm
                AuthState.SIGN_UP -> R.string.auth_sign_up
                AuthState.PHONE_CALL -> R.string.auth_phone_call
                AuthState.TELEGRAM -> R.string.auth_open_telegram
            }
        )
    }

    fun showFieldError(error: FieldError?) {
        // Puts each field message on its own line. A null error or an empty field map hides the
        // view.
        fieldError.text = error?.fields?.values?.joinToString("\n")
        fieldError.isVisible = !error?.fields.isNullOrEmpty()
    }

    fun focusPinInput() {
        code.requestFocus()
        code.showKeyboard()
    }

    /** The server asks for a captcha again: the one sent is spent. */
    fun onCaptchaError() {
        auth?.captcha = null
    }

    fun setOnActionListener(listener: (AuthDto) -> Unit) {
        action.setOnClickListener {
            val auth = auth ?: return@setOnClickListener
            // Visibility, set by setState, decides which values are written. Hidden inputs leave
            // earlier values in the dto untouched.
            if (code.isVisible) auth.code = code.text.toString().trim()
            if (signUp.isVisible) {
                auth.name = name.text.toString().trim()
                // An empty birthday is stored as null rather than as an empty string.
                auth.birthday = birthday.text.toString().trim().ifEmpty { null }
            }
            listener(auth)
        }
    }

    override fun showProgress() = progress.showProgress()

    override fun hideProgress() = progress.hideProgress()
}
