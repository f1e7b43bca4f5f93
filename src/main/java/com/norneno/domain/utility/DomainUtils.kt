package com.norneno.domain.utility

import android.content.pm.PackageManager
import android.os.Build
import com.norneno.data.pref.LocationPref
import com.norneno.domain.App
import ru.NorneNo.EssentukiShawerma.R
import java.security.MessageDigest
import java.util.UUID

/** Values of the request headers and other device facts. */
object DomainUtils {
    /** Push token of the device, set when a push service hands one out. */
    var tokenDevice: String? = null

    /** Access token and account of the signed-in client, when the server hands them out. */
    var tokenAccess: String? = null
    var accountId: Double? = null

    /**
     * A new random value on every call; nothing is stored, so callers keep it if they need it
     * again.
     */
    fun getUUIDApplication(): String = UUID.randomUUID().toString()

    /**
     * The UUID and the chain id joined by a colon, e.g. "<uuid>:42" for chain 42.
     */
    fun getSignData(isSettings: Boolean, uuid: String): String = uuid + ":" + getChainId(isSettings)

    /** SHA-256 of the data, hex. */
    fun getSign(data: String): String =
        MessageDigest.getInstance("SHA-256").digest(data.toByteArray()).joinToString("") { "%02x".format(it) }

    fun getPackageName(): String = App.instance.packageName

    val project: String get() = getPackageName()

    val platform: String get() = "android"

    val manufacturer: String get() = Build.MANUFACTURER.orEmpty()

    /**
     * Read on each access: "NorneNo/<versionName> (Android <release>; <model>)". A missing
     * versionName shows as "null".
     */
    val userAgent: String
        get() = "NorneNo/" + App.instance.packageManager.getPackageInfo(getPackageName(), 0).versionName +
            " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")"

    /**
     * Read from resources on each access.
     */
    val tokenAuthorization: String get() = App.instance.getString(R.string.api_token_authorization)

    fun getChainId(isSettings: Boolean): String = LocationPref.getChainId(isSettings).toString()

    val branchId: String? get() = LocationPref.branchId

    /**
     * Null while no city is chosen.
     */
    val cityId: String? get() = LocationPref.city?.id?.toString()

    fun isHaveCamera(): Boolean = App.instance.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
}
