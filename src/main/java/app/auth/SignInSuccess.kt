/*
 * Routes the server's reply to a phone sign-in. A success goes straight to the basket or the main
 * screen; any other reply opens the code screen with an AuthState chosen from the reply.
 */
package app.auth

import app.auth.code.AuthState
import com.norneno.data.dto.FieldError
import com.norneno.data.dto.auth.AuthDto
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.ws.response.AuthResponse
import com.norneno.presentation.feature.auth.view.LoginViewImpl
import navigation.ScreenFactory
import utils.RouterHolder

/**
 * The server accepted the phone: it either signed the client in at once or chose how to confirm
 * it, which the code screen then asks for.
 */
fun signInSuccessCallback(auth: AuthDto, fragment: LoginFragment, response: AuthResponse) {
    // A reply without an auth section does nothing at all.
    val session = response.auth ?: return
    session.methods?.let { auth.methods = it }
    // Only BASKET changes where a success lands. Any other value, or none, leads to the main
    // screen.
    val whereReturn = fragment.arguments?.getSerializable("EXTRA_WHERE_RETURN") as? MenuTypeItem
    // The order of the checks matters: success first, then Telegram, then call. Anything else
    // falls to PIN.
    val state = when {
        session.isSuccess -> {
            fragment.getMainActivity()?.onAuthorized()
            fragment.norneNoController.clearCache(true, false)
            RouterHolder.getRouter().newRootScreen(
                if (whereReturn == MenuTypeItem.BASKET) ScreenFactory.basketScreen() else ScreenFactory.mainScreen()
            )
            // The early return keeps a success from also opening the code screen.
            return
        }
        session.isTelegram -> AuthState.TELEGRAM.also { auth.setTelegramValues(session.requestId, session.link) }
        session.isCallToNumber -> AuthState.PHONE_CALL.also { auth.setPhoneCallValues(session.requestId, session.callPhone) }
        else -> AuthState.PIN
    }
    // This is false when the fragment's view is not a LoginViewImpl.
    val isCaptchaEnabled = (fragment.view as? LoginViewImpl)?.isCaptchaEnabled == true
    RouterHolder.getRouter().navigateTo(ScreenFactory.authErrorScreen(auth, FieldError(), state, isCaptchaEnabled, whereReturn))
}
