/*
 * Gives every response class an optional ServerError. ServerError.toException turns the server's
 * error code into a domain exception that callers can throw or report.
 */
package com.norneno.data.ws.response

import com.norneno.data.dto.FieldError
import com.norneno.domain.exception.ClientFieldsException
import com.norneno.domain.exception.DeviceBlockedException
import com.norneno.domain.exception.InitCaptchaException
import com.norneno.domain.exception.LimitConnectionsException
import com.norneno.domain.exception.LimitIntervalException
import com.norneno.domain.exception.PromocodeNotFindException
import com.norneno.domain.exception.ReferralCodeHaveOrdersException
import com.norneno.domain.exception.ReferralCodeNotFountException
import com.norneno.domain.exception.ReferralCodeRegistrationException
import com.norneno.domain.exception.ServerException
import com.norneno.domain.exception.SessionException
import com.norneno.domain.exception.SessionNotFountException
import com.norneno.domain.exception.UpdateBirthdayException
import com.norneno.domain.exception.UserBonusesException
import com.norneno.domain.exception.WrongCaptchaException
import com.norneno.domain.exception.WrongSmsCodeException

/** Every answer of the shop server may carry an error instead of its data. */
open class BaseResponse {
    /**
     * This field is never assigned in Kotlin code here; its value comes only from deserialization.
     */
    val error: ServerError? = null
}

/**
 * Only code chooses the exception type. The other fields feed the exceptions that take them:
 * message, userId for a blocked device, and fieldError for client fields.
 */
data class ServerError(
    val code: String? = null,
    val message: String? = null,
    val userId: String? = null,
    val fieldError: FieldError? = null,
) {
    /**
     * Returns the exception rather than throwing it. Codes are matched exactly, including case. A
     * null or unknown code, such as "timeout", gives ServerException("timeout", message).
     * Exceptions without a message parameter drop the message. For "client_fields", a missing
     * fieldError becomes an empty FieldError().
     */
    fun toException(): Exception = when (code) {
        "session" -> SessionException()
        "session_not_found" -> SessionNotFountException()
        "init_captcha" -> InitCaptchaException()
        "wrong_captcha" -> WrongCaptchaException()
        "wrong_code" -> WrongSmsCodeException()
        "limit_interval" -> LimitIntervalException(message)
        "limit_connections" -> LimitConnectionsException()
        "device_blocked" -> DeviceBlockedException(userId)
        "client_fields" -> ClientFieldsException(fieldError ?: FieldError())
        "referral_not_found" -> ReferralCodeNotFountException()
        "referral_have_orders" -> ReferralCodeHaveOrdersException()
        "referral_registration" -> ReferralCodeRegistrationException()
        "update_birthday" -> UpdateBirthdayException()
        "promocode_not_found" -> PromocodeNotFindException()
        "user_bonuses" -> UserBonusesException(message)
        else -> ServerException(code, message)
    }
}
