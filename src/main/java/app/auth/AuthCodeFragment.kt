/*
 * Runs the code-confirmation step of sign-in. It reads an AuthDto, a starting AuthState, a captcha
 * flag and a return target from its arguments, binds them to an AuthCodeView, and routes the
 * view's action to a sign-in request, the phone dialer or a link. signIn sends a SignInCommand
 * through norneNoController, and its callback then does one of three things: rebinds the view to a
 * new state, schedules a three-second repeat of the same request, or, on success, notifies the
 * activity, clears caches and navigates away. Polling state lives in pendingRetry and the
 * main-thread handler: onStop removes posted callbacks, onStart re-posts a stored retry after one
 * second, and onDetach clears both.
 */
package app.auth

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norneno.data.dto.FieldError
import com.norneno.data.dto.auth.AuthDto
import com.norneno.data.dto.auth.AuthMethodTypes
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.ws.response.AuthResponse
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.cache.BranchDataCache
import com.norneno.domain.command.SignInCommand
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.exception.ClientFieldsException
import com.norneno.domain.exception.InitCaptchaException
import com.norneno.domain.exception.LimitConnectionsException
import com.norneno.domain.exception.NoInternetException
import com.norneno.domain.exception.ReferralCodeHaveOrdersException
import com.norneno.domain.exception.ReferralCodeNotFountException
import com.norneno.domain.exception.ReferralCodeRegistrationException
import com.norneno.domain.exception.UpdateBirthdayException
import com.norneno.domain.exception.WrongSmsCodeException
import com.norneno.domain.managers.AuthManager

import app.ui.base.BaseFragment
import actionbar.ActionBarController
import analytics.SignUpTracker
import app.bottomdialog.getRouter
import app.bottomdialog.openUrl
import app.bottomdialog.resourceString
import app.bottomdialog.showAttentionFragmentDialogDefaults
import app.bottomdialog.showAttentionMessageDefaults
import app.bottomdialog.takeParcelable
import app.bottomdialog.takeSerializable
import app.navigator.openScreen
import navigation.ScreenFactory
import app.auth.code.AuthCodeView
import app.auth.code.AuthState
import ru.NorneNo.EssentukiShawerma.R

class AuthCodeFragment : BaseFragment() {

  private var codeView: AuthCodeView? = null
  private var returnTarget: MenuTypeItem? = null
  /**
   * Set true in onStart and false in onStop; isActivityReady reads it to decide whether
   * scheduleRetry posts at all.
   */
  private var resumed = true
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Holds the next poll so that it survives a stop; null means no poll is waiting.
   */
  private var pendingRetry: (() -> Unit)? = null

  /**
   * Clearing pendingRetry first ends any polling chain, so a failed request is not repeated by a
   * later onStart.
   */
  private fun handleError(error: Throwable, auth: AuthDto) {
    pendingRetry = null
    when {
      error is NoInternetException -> {
        showAttentionFragmentDialogDefaults(R.string.error_loading) { }
      }
      error is LimitConnectionsException -> {
        showAttentionFragmentDialogDefaults(R.string.error_limit_connections) { }
      }
      error is InitCaptchaException -> {
        codeView?.onCaptchaError()
        getRouter().exit()
      }
      error is WrongSmsCodeException -> {
        // With no view or no current method this falls back to CALL_CODE and shows the call-code
        // message; any other method shows the SMS message.
        val message = when (codeView?.authMethods?.current ?: AuthMethodTypes.CALL_CODE) {
          AuthMethodTypes.CALL_CODE -> R.string.auth_call_code_error
          else -> R.string.auth_sms_code_error
        }
        showAttentionMessageDefaults(resourceString(message)) { }
      }
      error is ClientFieldsException -> {
        // Storing the field error in the arguments lets bindState read it back through
        // KEY_FIELD_ERROR when it rebinds to SIGN_UP.
        arguments?.putParcelable(KEY_FIELD_ERROR, error.fieldError)
        bindState(auth, AuthState.SIGN_UP)
      }
      error is ReferralCodeHaveOrdersException -> {
        showAttentionFragmentDialogDefaults(R.string.server_error_135) { }
        getRouter().exit()
      }
      error is UpdateBirthdayException -> {
        showAttentionFragmentDialogDefaults(R.string.server_error_138) { }
        getRouter().exit()
      }
      error is ReferralCodeNotFountException -> {
        showAttentionFragmentDialogDefaults(R.string.server_error_139) { }
        getRouter().exit()
      }
      error is ReferralCodeRegistrationException -> {
        showAttentionFragmentDialogDefaults(R.string.server_error_140) { }
        getRouter().exit()
      }
    }
  }

  private fun bindState(authDto: AuthDto, state: AuthState) {
    // The view is looked up again on every bind, because onDestroyView nulls codeView.
    codeView = view as? AuthCodeView

    codeView?.bindAuth(authDto)
    codeView?.updateMethods(authDto.methods)
    codeView?.setState(state)

    // Shows whatever field error the arguments hold, which is null when newInstance received none.
    codeView?.showFieldError(arguments?.takeParcelable(KEY_FIELD_ERROR, FieldError::class))

    if (state == AuthState.PIN) {
      codeView?.focusPinInput()
    }

    // The listener captures the state passed to this call. In PHONE_CALL the action dials, in
    // TELEGRAM it opens the link, and in every other state it sends signIn.
    codeView?.setOnActionListener { auth ->
      when (state) {
        AuthState.PHONE_CALL -> callPhoneNumber(auth)
        AuthState.TELEGRAM -> openLink(auth)
        else -> signIn(auth)
      }
    }
  }

  private fun signIn(auth: AuthDto) {
    val isTelegram = auth.methods?.current == AuthMethodTypes.TELEGRAM
    val command = SignInCommand(isTelegram, AuthManager.mapJson(auth))
    val callback = ErrorLoadCallback<AuthResponse>().apply {
      // The view acts as the progress indicator, and it is null once the view has been destroyed.
      this.progress = this@AuthCodeFragment.codeView
      this.onError = { handleError(it, auth) }
      this.onSuccess = { response ->
        val authSession = response.auth
        authSession?.methods?.let {
          codeView?.updateMethods(it)
          auth.methods = it
        }
        if (authSession?.isSmsCode == true || authSession?.isCallCode == true) {
          bindState(auth, AuthState.PIN)
        } else if (authSession?.isTelegram == true) {
          auth.setTelegramValues(authSession.requestId, authSession.link)
          scheduleRetry(auth)
        } else if (authSession?.isCallToNumber == true) {
          // On the first call-to-number answer the dto has no phone or request id yet. It stores
          // them and binds PHONE_CALL so the user can dial. Once both are set, later answers
          // update them and keep polling.
          if (!auth.callPhone.isNullOrEmpty() && !auth.requestId.isNullOrEmpty()) {
            auth.setPhoneCallValues(authSession.requestId, authSession.callPhone)
            scheduleRetry(auth)
          } else {
            auth.callPhone = authSession.callPhone
            auth.requestId = authSession.requestId
            bindState(auth, AuthState.PHONE_CALL)
          }
        } else if (authSession?.isWaiting == true) {
          scheduleRetry(auth)
        }
        if (authSession?.isSuccess == true) {
          // Only the state the fragment was created with is checked, so a rebind to SIGN_UP after
          // a field error does not count here.
          if (arguments?.takeSerializable(KEY_STATE, AuthState::class) == AuthState.SIGN_UP) {
            SignUpTracker.onSignUp()
          }
          getMainActivity()?.onAuthorized()

          // clear cache for auth
          BranchDataCache.clearSpecialOffersOnlineChecks()
          norneNoController.clearCache(true, false)

          // BASKET returns through navigateTo to the basket; any other or null target opens the
          // main screen.
          if (returnTarget == MenuTypeItem.BASKET) {
            getRouter().navigateTo(ScreenFactory.basketScreen())
          } else {
            getRouter().openScreen(ScreenFactory.mainScreen())
          }
        }
      }
    }

    norneNoController.execute(command, callback)
  }

  private fun callPhoneNumber(auth: AuthDto) {
    // Without a phone number nothing happens and no poll starts. Otherwise polling is scheduled
    // before the dialer opens, so the answer is checked while the user calls.
    val phoneNumber = auth.callPhone ?: return
    scheduleRetry(auth)
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse("tel:$phoneNumber")
    startActivity(intent)
  }

  private fun openLink(auth: AuthDto) {
    val link = auth.link ?: return
    openUrl(context, link, false)
    // Skips scheduling while a retry is already waiting, so repeated taps do not start parallel
    // poll chains.
    if (pendingRetry == null) {
      scheduleRetry(auth)
    }
  }

  /**
   * Stores the retry before posting so onStart can re-post it after a stop; when the fragment is
   * not started or the activity is not ready, the retry waits in pendingRetry instead of being
   * dropped. A retry clears pendingRetry as it runs, so a stop and start while its request is on
   * the way re-post nothing: the answer schedules the next one.
   */
  private fun scheduleRetry(auth: AuthDto) {
    val action = { pendingRetry = null; signIn(auth) }
    pendingRetry = action
    if (isActivityReady()) {
      // The poll re-runs signIn with the same AuthDto every 3 seconds, and each successful
      // waiting, Telegram or call response schedules the next one, so polling continues until a
      // terminal response or an error.
      handler.postDelayed({ action() }, 3000L)
    }
  }

  private fun isActivityReady(): Boolean {
    // False when the activity is gone, when it reports not ready, or after onStop.
    return resumed && getMainActivity()?.isActivityReady() == true
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View = inflater.inflate(R.layout.activity_auth_code, container, false)

  /**
   * Only view references are dropped. A pending retry can still run signIn afterwards, with
   * codeView null.
   */
  override fun onDestroyView() {
    super.onDestroyView()
    codeView = null
    returnTarget = null
  }

  override fun onDetach() {
    super.onDetach()
    // Removes queued polls and the stored retry, so nothing runs once the fragment leaves its
    // activity.
    pendingRetry = null
    handler.removeCallbacksAndMessages(null)
  }

  override fun onStart() {
    super.onStart()
    ActionBarController.setTitle(getString(R.string.title_accept_code))
    // The stored retry is re-posted one second after a restart. This happens before resumed
    // becomes true, so it does not depend on isActivityReady.
    pendingRetry?.let { action ->
      handler.postDelayed({ action() }, 1000L)
    }
    resumed = true
  }

  override fun onStop() {
    super.onStop()
    // Cancels posted polls but keeps pendingRetry, so onStart can post it again.
    handler.removeCallbacksAndMessages(null)
    resumed = false
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // A new view starts with no waiting retry.
    pendingRetry = null
    attempts = 1

    val auth = arguments?.takeParcelable(KEY_AUTH, AuthDto::class)
    val state = arguments?.takeSerializable(KEY_STATE, AuthState::class)
    // Bundle.getBoolean returns false for a missing key, so true applies only when there are no
    // arguments at all.
    val isCaptchaEnabled = arguments?.getBoolean(KEY_IS_CAPTCHA_ENABLED) ?: true
    val authCurrent = auth?.methods?.current ?: AuthMethodTypes.CALL_CODE
    val phone = auth?.phone
    val captcha = auth?.captcha

    // Flows other than Telegram and phone call need a phone number
    if (state != AuthState.TELEGRAM && authCurrent != AuthMethodTypes.TELEGRAM &&
      state != AuthState.PHONE_CALL && authCurrent != AuthMethodTypes.CALL_TO_NUMBER &&
      phone.isNullOrEmpty()
    ) {
      getRouter().exit()
    } else if (auth != null && state != null && (!isCaptchaEnabled || !captcha.isNullOrEmpty())) {
      bindState(auth, state)
      returnTarget = arguments?.takeSerializable(KEY_WHERE_RETURN, MenuTypeItem::class)
    } else {
      getRouter().exit()
    }
  }

  override fun injectComponent(appComponent: AppComponent) {
    with(appComponent) {
      inject(this@AuthCodeFragment)
    }
  }

  companion object {

    private const val KEY_AUTH = "KEY_AUTH"
    private const val KEY_FIELD_ERROR = "KEY_FIELD_ERROR"
    private const val KEY_STATE = "KEY_STATE"
    private const val KEY_IS_CAPTCHA_ENABLED = "KEY_IS_CAPTCHA_ENABLED"
    private const val KEY_WHERE_RETURN = "KEY_WHERE_RETURN"

    var attempts: Int = 1

    /**
     * Packs all five values into the arguments, which onViewCreated and bindState read back by
     * these keys; fieldError and whereReturnTarget may be null.
     */
    fun newInstance(
      authDto: AuthDto,
      fieldError: FieldError?,
      state: AuthState,
      isCaptchaEnabled: Boolean,
      whereReturnTarget: MenuTypeItem?
    ): AuthCodeFragment {
      val bundle = Bundle()
      bundle.putParcelable(KEY_AUTH, authDto)
      bundle.putParcelable(KEY_FIELD_ERROR, fieldError)
      bundle.putSerializable(KEY_STATE, state)
      bundle.putBoolean(KEY_IS_CAPTCHA_ENABLED, isCaptchaEnabled)
      bundle.putSerializable(KEY_WHERE_RETURN, whereReturnTarget)

      val instance = AuthCodeFragment()
      instance.arguments = bundle
      return instance
    }
  }
}
