/*
 * Builds the login form: a phone field whose hint and label follow the chosen phone format, an
 * optional referral code, a captcha that appears only when asked for, and two sign-in buttons.
 * Both buttons hand the same AuthDto, made by buildAuth from the fields, to one listener, and a
 * flag tells which button was used. showCaptcha and hideCaptcha keep the isCaptchaEnabled flag,
 * the visible widgets and what buildAuth sends in step. Child views are looked up lazily, so none
 * may be touched before inflation ends.
 */
package com.norneno.presentation.feature.auth.view

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import app.bottomdialog.hide
import app.bottomdialog.show
import app.widget.CaptchaView
import app.widget.LoadingProgress
import com.norneno.data.dto.auth.AuthDto
import com.norneno.data.pref.LocationPref
import com.norneno.presentation.base.view.LoginButtonView
import com.norneno.presentation.base.view.ProgressView
import ru.NorneNo.EssentukiShawerma.R

/** The login form: phone with its format, the captcha when the server asks for it, and the sign-in buttons. */
class LoginViewImpl @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), LoadingProgress {

    private val phone: EditText by lazy { findViewById(R.id.loginPhone) }
    private val phoneFormat: TextView by lazy { findViewById(R.id.loginPhoneFormat) }
    private val referral: EditText by lazy { findViewById(R.id.loginReferral) }
    private val captcha: CaptchaView by lazy { findViewById(R.id.loginCaptchaView) }
    private val captchaText: EditText by lazy { findViewById(R.id.loginCaptchaText) }
    private val progress: ProgressView by lazy { findViewById(R.id.loginProgressView) }

    /**
     * Set only by showCaptcha and hideCaptcha; while false, buildAuth sends no captcha even if
     * text was left in the field.
     */
    var isCaptchaEnabled = false
        private set

    /**
     * Nullable and replaceable; the default uses the saved format id, then the country's format,
     * and falls back to the generic label with no hint when neither exists.
     */
    var refreshPhoneNumberField: (() -> Unit)? = {
        val format = LocationPref.getPhoneFormatById(LocationPref.phoneFormatId) ?: LocationPref.phoneFormatFromCountry
        phoneFormat.text = format?.name ?: context.getString(R.string.login_phone_format)
        phone.hint = format?.mask
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The refresh listener clears the typed answer, because it no longer matches the new
        // captcha picture.
        captcha.bindRefreshClick()
        captcha.refreshClickListener = { captchaText.text = null }
        refreshPhoneNumberField?.invoke()
    }

    fun setSignInListener(listener: (auth: AuthDto, isTelegram: Boolean) -> Unit) {
        findViewById<LoginButtonView>(R.id.loginButton).setOnClickListener { listener(buildAuth(), false) }
        findViewById<LoginButtonView>(R.id.telegram_button).setOnClickListener { listener(buildAuth(), true) }
    }

    fun setFlagListListener(listener: (phoneFormatId: String?) -> Unit) {
        // Passes the current saved id, which may be null, so the picker can mark the format in
        // use.
        phoneFormat.setOnClickListener { listener(LocationPref.phoneFormatId) }
    }

    /**
     * Trims every field and sends a blank referral as null; the format id falls back to the
     * country's format just as the field label does.
     */
    private fun buildAuth() = AuthDto(
        phone = phone.text.toString().trim(),
        phoneFormatId = LocationPref.phoneFormatId ?: LocationPref.phoneFormatFromCountry?.id,
        captcha = if (isCaptchaEnabled) captchaText.text.toString().trim() else null,
        referralCode = referral.text.toString().trim().ifEmpty { null },
    )

    fun showCaptcha() {
        isCaptchaEnabled = true
        // Clears any earlier answer before a new captcha picture loads.
        captchaText.text = null
        captcha.show()
        captchaText.show()
        captcha.loadCaptcha()
    }

    fun hideCaptcha() {
        isCaptchaEnabled = false
        captcha.hide()
        captchaText.hide()
    }

    fun resetLoading() = hideProgress()

    override fun showProgress() = progress.showProgress()

    override fun hideProgress() = progress.hideProgress()
}
