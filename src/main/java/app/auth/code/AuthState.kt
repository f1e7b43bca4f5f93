package app.auth.code

/** What the code screen asks of the user. */
enum class AuthState { SIGN_UP, PIN, PHONE_CALL, TELEGRAM }
