/*
 * Carries sign-in state across the login steps. Fields start null and are filled as the user types
 * and as the server answers, and the object passes between screens through Parcel as one JSON
 * string. AuthMethods lists the methods the server allows and the current one. AuthSession is one
 * server reply, with a flag per method and the request id, link or phone that method needs.
 */
package com.norneno.data.dto.auth

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/** What the login and code screens send to sign in; filled step by step as the server answers. */
class AuthDto(
    var phone: String? = null,
    var phoneFormatId: String? = null,
    var captcha: String? = null,
    var code: String? = null,
    var name: String? = null,
    var birthday: String? = null,
    var referralCode: String? = null,
    var methods: AuthMethods? = null,
    var requestId: String? = null,
    var link: String? = null,
    var callPhone: String? = null,
) : Parcelable {

    /**
     * A Telegram step keeps requestId and link; callPhone is left as it was.
     */
    fun setTelegramValues(requestId: String?, link: String?) {
        this.requestId = requestId
        this.link = link
    }

    /**
     * This shares requestId with the Telegram step, so switching methods overwrites the earlier
     * id; link is left as it was.
     */
    fun setPhoneCallValues(requestId: String?, callPhone: String?) {
        this.requestId = requestId
        this.callPhone = callPhone
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<AuthDto> {
        override fun createFromParcel(source: Parcel): AuthDto = Gson().fromJson(source.readString(), AuthDto::class.java)
        override fun newArray(size: Int): Array<AuthDto?> = arrayOfNulls(size)
    }
}

/** The sign-in methods the server offers and the one in use. */
data class AuthMethods(val current: AuthMethodTypes? = null, val available: List<AuthMethodTypes>? = null)

/**
 * The four sign-in methods the server may name.
 */
enum class AuthMethodTypes { SMS_CODE, CALL_CODE, TELEGRAM, CALL_TO_NUMBER }

/** The server's answer to one sign-in step. */
class AuthSession(
    val isSmsCode: Boolean = false,
    val isCallCode: Boolean = false,
    val isTelegram: Boolean = false,
    val isCallToNumber: Boolean = false,
    val isWaiting: Boolean = false,
    val isSuccess: Boolean = false,
    val methods: AuthMethods? = null,
    val requestId: String? = null,
    val link: String? = null,
    val callPhone: String? = null,
    val sessionId: String? = null,
)
