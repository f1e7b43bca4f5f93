/*
 * Runs a sign-in screen whose login view reports sign-in requests and flag taps back to the
 * fragment. A sign-in first checks that a phone is present, unless the request is a Telegram one.
 * It then builds a SignInCommand and runs it through norneNoController, with a callback that
 * drives the view's progress and splits into success or error handling. Errors are sorted by
 * exception type. Field errors navigate to an error screen carrying the return target, a session
 * error clears the stored session id and retries once, captcha errors toggle the captcha, and the
 * others show a dialog.
 */
package app.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.norneno.data.dto.FieldError
import com.norneno.data.dto.auth.AuthDto
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.dto.locations.PhoneFormat
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.AuthResponse
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.command.SignInCommand
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.exception.ClientFieldsException
import com.norneno.domain.exception.DeviceBlockedException
import com.norneno.domain.exception.InitCaptchaException
import com.norneno.domain.exception.LimitConnectionsException
import com.norneno.domain.exception.LimitIntervalException
import com.norneno.domain.exception.NoInternetException
import com.norneno.domain.exception.ReferralCodeHaveOrdersException
import com.norneno.domain.exception.ReferralCodeNotFountException
import com.norneno.domain.exception.ReferralCodeRegistrationException
import com.norneno.domain.exception.SessionException
import com.norneno.domain.exception.WrongCaptchaException
import com.norneno.domain.managers.AuthManager
import actionbar.ActionBarController
import app.ui.binding.LoginBinding
import app.options.FragmentInjector
import app.bottomdialog.BundleUtils
import app.bottomdialog.ResourceUtils
import app.bottomdialog.showAttentionFragmentDialog
import app.bottomdialog.showAttentionMessage
import app.bottomdialog.showChildListDialog
import app.ui.base.ToolbarFragment
import navigation.ScreenFactory
import app.auth.code.AuthState
import ru.NorneNo.EssentukiShawerma.R

class LoginFragment : ToolbarFragment() {

  /**
   * Menu item to return to, read from the "EXTRA_WHERE_RETURN" argument in onViewCreated and
   * handed on to the error screen; null when the caller gave none.
   */
  private var whereReturn: MenuTypeItem? = null
  /**
   * Set on the first SessionException and never cleared in this fragment, so at most one
   * session-reset retry happens per fragment instance.
   */
  private var isSessionRetried = false
  private var _binding: LoginBinding? = null
  /**
   * Valid only between onCreateView and onDestroyView; checkNotNull throws IllegalStateException
   * if this is read outside that window, for example from a callback that arrives after the view
   * is gone.
   */
  private val binding: LoginBinding
    get() = checkNotNull(_binding)

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    _binding = LoginBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onDestroyView() {
    super.onDestroyView()
    whereReturn = null
    // Dropping the binding releases the destroyed view hierarchy.
    _binding = null
  }

  override fun onStart() {
    super.onStart()
    ActionBarController.setTitle(getString(R.string.auth_login))
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Injection has to come before any use of injected members, such as norneNoController in
    // signIn.
    FragmentInjector.inject(this)

    setupToolbar(binding.toolbar)

    binding.loginView.apply {
      setSignInListener { auth, isTelegram -> signIn(auth, isTelegram) }
      setFlagListListener { id -> selectPhoneFormat(id) }
    }

    // Missing arguments or a missing key leave whereReturn null.
    whereReturn = arguments?.let {
      BundleUtils.getSerializable(it, "EXTRA_WHERE_RETURN", MenuTypeItem::class)
    }
  }

  override fun injectComponent(appComponent: AppComponent) {
    appComponent.inject(this)
  }

  private fun validatePhone(auth: AuthDto, isTelegram: Boolean): Boolean {
    // A Telegram request skips the phone check. Otherwise a null or empty phone shows an error
    // dialog and returns false, which makes signIn stop before any command is built.
    return if (isTelegram || !auth.phone.isNullOrEmpty()) {
      true
    } else {
      showAttentionFragmentDialog(
        this,
        R.string.error_incorrect_phone,
        action = {},
      )
      false
    }
  }

  private fun signIn(auth: AuthDto, isTelegram: Boolean) {
    if (!validatePhone(auth, isTelegram)) return

    // The command carries the Telegram flag together with the auth data as mapped by
    // AuthManager.mapJson.
    val command = SignInCommand(isTelegram, AuthManager.mapJson(auth))

    val callback = BaseLoadCallback<AuthResponse>()
    // The login view itself acts as the progress indicator while the request runs.
    callback.progress = binding.loginView
    callback.onError = {
      handleSignInError(auth, it, isTelegram)
    }
    callback.onSuccess = {
      signInSuccessCallback(auth, this@LoginFragment, it)
    }
    norneNoController.execute(command, callback)

  }

  /**
   * An exception that matches no branch falls through the when without any message being shown.
   */
  private fun handleSignInError(auth: AuthDto, throwable: Throwable, isTelegram: Boolean) {
    when (throwable) {
      is ClientFieldsException -> {
        // Field errors always navigate with AuthState.SIGN_UP, whatever the user was doing.
        showFieldErrors(auth, throwable.fieldError, AuthState.SIGN_UP)
      }
      is SessionException -> {
        // Retry once with a fresh session
        if (!isSessionRetried) {
          isSessionRetried = true
          // resetSessionAndSignIn calls signIn again, so a second SessionException comes back here
          // with the flag already set and stops without another retry.
          resetSessionAndSignIn(auth, isTelegram)
        }
      }
      is NoInternetException -> {
        showAttentionFragmentDialog(
          this,
          R.string.error_loading,
          action = {},
        )
      }
      is LimitConnectionsException -> {
        showAttentionFragmentDialog(
          this,
          R.string.error_limit_connections,
          action = {},
        )
      }
      is InitCaptchaException, is WrongCaptchaException -> {
        // If the captcha is already shown, it is hidden and an error dialog appears. Otherwise the
        // captcha is revealed so it can be filled in on the next attempt.
        if (binding.loginView.isCaptchaEnabled) {
          binding.loginView.hideCaptcha()
          showAttentionFragmentDialog(
            this,
            R.string.general_error_captcha,
            action = {},
          )
        } else {
          binding.loginView.showCaptcha()
        }
      }
      is DeviceBlockedException -> {
        // The blocked-user message is built by inserting the exception's userId into the resource
        // string with String.format.
        showAttentionMessage(
          this,
          String.format(ResourceUtils.getString(R.string.error_user_blocked), throwable.userId),
          action = {},
        )
      }
      is ReferralCodeNotFountException -> {
        showAttentionFragmentDialog(
          this,
          R.string.auth_error_referral_code,
          action = {},
        )
      }
      is ReferralCodeHaveOrdersException -> {
        showAttentionFragmentDialog(
          this,
          R.string.auth_error_referral_code_registration,
          action = {},
        )
      }
      is ReferralCodeRegistrationException -> {
        showAttentionFragmentDialog(
          this,
          R.string.auth_error_referral_code_already_use_registration,
          action = {},
        )
      }
      is LimitIntervalException -> {
        showAttentionMessage(
          this,
          throwable.message,
          action = {},
        )
      }
    }
  }

  private fun resetSessionAndSignIn(auth: AuthDto, isTelegram: Boolean) {
    // The session id is cleared before signIn runs, so the retry starts with no saved session id.
    UserPref.saveSessionId(null)
    signIn(auth, isTelegram)
  }

  private fun selectPhoneFormat(phoneId: String?) {
    // Formats are sorted by id before they are listed. If LocationPref holds no formats, the
    // method returns and no dialog opens.
    val formats = LocationPref.phoneFormats?.sortedWith(compareBy<PhoneFormat> { it.id })?.map { it } ?: return

    showChildListDialog(
      this,
      formats,
      formats.firstOrNull { it.id == phoneId },
      action = {},
    ) { format ->
      LocationPref.phoneFormatId = format?.id
      binding.loginView.refreshPhoneNumberField?.invoke()
    }
  }

  private fun showFieldErrors(auth: AuthDto, errors: FieldError, state: AuthState) {
    ResourceUtils.getRouter().navigateTo(
      ScreenFactory.authErrorScreen(
        auth,
        errors,
        state,
        binding.loginView.isCaptchaEnabled,
        whereReturn
      ),
      false
    )
    // Stops the login view's loading state, since the request ended in an error rather than a
    // success.
    binding.loginView.resetLoading()
  }

  companion object {
    /**
     * A null whereReturn leaves the key out of the bundle, and onViewCreated then reads it back as
     * null.
     */
    fun newInstance(whereReturn: MenuTypeItem?): LoginFragment {
      val args = Bundle()
      whereReturn?.let { args.putSerializable("EXTRA_WHERE_RETURN", it) }
      val fragment = LoginFragment()
      fragment.arguments = args
      return fragment
    }
  }
}
