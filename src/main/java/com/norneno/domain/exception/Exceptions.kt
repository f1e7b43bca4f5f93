/*
 * Exception types for a lost connection and for server error answers. Some carry the server's
 * message, the field error or the blocked user's id for the screen that catches them.
 */
package com.norneno.domain.exception

import com.norneno.data.dto.FieldError

/** Errors of the shop server, one class per error code (see ServerError). */
class NoInternetException(cause: Throwable? = null) : Exception("No connection to the server", cause)
class SessionException : Exception()
class SessionNotFountException : Exception()
class InitCaptchaException : Exception()
class WrongCaptchaException : Exception()
class WrongSmsCodeException : Exception()
class LimitIntervalException(message: String?) : Exception(message)
class LimitConnectionsException : Exception()
class DeviceBlockedException(val userId: String?) : Exception()
class ClientFieldsException(val fieldError: FieldError) : Exception()
class ReferralCodeNotFountException : Exception()
class ReferralCodeHaveOrdersException : Exception()
class ReferralCodeRegistrationException : Exception()
class UpdateBirthdayException : Exception()
class PromocodeNotFindException : Exception()
class UserBonusesException(message: String?) : Exception(message)
/**
 * code holds the server's error code; CheckTransactionCommand throws it with transaction_not_paid.
 */
class ServerException(val code: String?, message: String?) : Exception(message)
