/*
 * Adds the client's identification and session headers to each outgoing request that targets a
 * shop API host. Everything else passes through unchanged. The UUID is read from the settings
 * preferences, or generated and saved there, when the interceptor is constructed. The signature is
 * recomputed on every request from testMode and that UUID. The other values are read from
 * DomainUtils and the preferences at request time.
 */
package app.network

import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.pref.UserPref
import com.norneno.domain.utility.DomainUtils
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.util.Locale

class AuthHeaderInterceptor(private val testMode: Boolean) : Interceptor {
    /**
     * Only the first interceptor to find no stored UUID generates one. It saves the UUID, so later
     * instances and launches reuse the same value.
     */
    private val uuid: String = SettingsPref.applicationUUID.let {
        if (it.isNullOrEmpty()) {
            DomainUtils.getUUIDApplication()
                .also {
                    SettingsPref.saveApplicationUUID(it)
                }
        } else {
            it
        }
    }
    /**
     * Overwritten on each matching request before it is sent as the Signature header.
     */
    private var signature: String = ""
    /**
     * The locale language is read once per interceptor, on first use. Later locale changes keep
     * the first value until a new client is built.
     */
    private val languageLazy = lazy { Locale.getDefault().language }

    // Only requests to the shop API hosts (or the configured SettingsPref.serverUrl host) get the client headers
    private fun addHeaders(request: Request): Request.Builder {
        val builder = request.newBuilder()
        if (!(request.url().host().contains("shop-prod.example") || request.url().host().contains("shop-test.example") || request.url().host() == SettingsPref.serverUrl?.let { HttpUrl.parse(it)?.host() })) return builder
        signature = DomainUtils.getSign(DomainUtils.getSignData(testMode, uuid))
        builder.header("User-Agent", DomainUtils.userAgent)
        builder.header("Charset", "UTF-8")
        builder.header("Token-Authorization", DomainUtils.tokenAuthorization)
        builder.header("Manufacturer", DomainUtils.manufacturer)
        builder.header("UUID", uuid)
        builder.header("Signature", signature)
        DomainUtils.tokenDevice?.let { builder.header("Token-Device", it) }
        builder.header("Platform", DomainUtils.platform)
        builder.header("Chain", DomainUtils.getChainId(testMode))
        // Branch is always sent and falls back to "0" when no branch id is set.
        builder.header("Branch", DomainUtils.branchId ?: "0")
        DomainUtils.cityId?.let { builder.header("City", it) }
        builder.header("Language", language)
        builder.header("Project", DomainUtils.project)
        UserPref.sessionId?.let { builder.header("Session", it) }
        // The header name depends on the order mode. For example, delivery with base branch id 12
        // sends "District: 12". Pickup with no base branch sends neither header.
        var branchType = if (LocationPref.isDelivery) "District" else "Pickup"
        val branch = LocationPref.baseBranch()?.id ?: 0
        if (branch != 0)
            builder.header(branchType, branch.toString())
        DomainUtils.tokenAccess?.let { builder.header("Token-Access", it) }
        // Sent as the integer form of accountId, produced by toInt().
        DomainUtils.accountId?.let { builder.header("Account", it.toInt().toString()) }
        return builder
    }

    private val language get() = languageLazy.value

    /**
     * Each request is rebuilt with the headers and then passed on down the chain.
     */
    override fun intercept(chain: Interceptor.Chain): Response = chain.request()
        .let {
            addHeaders(it)
                .build()
        }
        .let(chain::proceed)
}
