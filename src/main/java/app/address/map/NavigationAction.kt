package app.address.map

import com.norneno.data.pref.GeoPref
import com.norneno.data.ws.response.GeocodingProtocolResponse
import ui.dialog.DialogBuilder
import ui.dialog.addStandardButton
import utils.RouterHolder

/** Why the map is opened: a new address, confirming a found one, or fixing a saved one's point. */
enum class NavigationAction { NEW_ADDRESS, ACCEPT_ADDRESS, UPDATE_ADDRESS }

/**
 * The error dialog gets one standard button that only closes it.
 */
object GeocodingErrorAction : (DialogBuilder) -> Unit {
    override fun invoke(dialog: DialogBuilder) = dialog.addStandardButton { }
}

object ClarifyLocationDialogHandler : (DialogBuilder) -> Unit {
    override fun invoke(dialog: DialogBuilder) = dialog.addStandardButton { }
}

/**
 * The navigation icon goes back one screen.
 */
object NavigationClickListener : () -> Unit {
    override fun invoke() = RouterHolder.getRouter().goBack()
}

/**
 * A failed protocol load is ignored; this handler leaves the stored protocol untouched.
 */
object ProtocolErrorHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = Unit
}

/** Keeps the loaded protocol so the next camera stop can be geocoded. */
object ProtocolSuccessHandler : (GeocodingProtocolResponse) -> Unit {
    override fun invoke(response: GeocodingProtocolResponse) = GeoPref.setGeoProtocol(response.protocols)
}
