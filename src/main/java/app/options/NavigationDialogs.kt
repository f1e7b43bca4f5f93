package app.options

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.bottomdialog.getString
import app.bottomdialog.showAttentionTextDialogDefaults
import app.bottomdialog.showDialogDefaults
import ru.NorneNo.EssentukiShawerma.R
import ui.dialog.addButton
import ui.dialog.addCancelButton

/**
 * Manages the three navigation-related dialogs:
 * pickup point info, route confirmation, and phone call confirmation.
 */
object NavigationDialogs {

    /**
     * Shows a "Call [phone]?" confirmation. On "Yes", opens the dialer.
     */
    fun callPhone(context: Context, phone: String) {
        // The phone number is placed on its own line below the question in the title.
        context.showAttentionTextDialogDefaults(
            title = R.string.navigation_call.getString() + "\n" + phone
        ) {
            addButton(
                text = R.string.general_yes.getString(),
                defaultAction = {
                    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)))
                }
            )
            addButton(
                text = R.string.general_no.getString(),
                defaultAction = {}
            )
        }
    }

    /**
     * Shows a dialog with pickup point info — build route / call buttons.
     *
     * Displays nothing if there is neither a full location nor a [phone].
     *
     * @param routeTitle  Title to show on the map when building a route
     * @param address     Formatted full address
     * @param latitude    Pickup point latitude, or null
     * @param longitude   Pickup point longitude, or null
     * @param phone       Pickup point phone number, or null
     * @param cancelClick Callback invoked when user cancels
     */
    fun showPickupDialog(
        context: Context,
        routeTitle: String,
        address: String,
        latitude: Double?,
        longitude: Double?,
        phone: String?,
        cancelClick: () -> Unit
    ) {
        // A place needs both coordinates; a single one counts as no location.
        val hasPlace: Boolean = latitude != null && longitude != null
        val hasPhone: Boolean = phone != null
        // With nothing to offer, no dialog is shown and cancelClick is never called.
        if (!hasPlace && !hasPhone) return

        val message: String = buildString {
            // The address line is shown only together with coordinates, even when the address text
            // is non-empty.
            if (hasPlace) append(R.string.address_title_short.getString()).append(": ").append(address).append("\n")
            if (hasPhone) append(R.string.personal_info_mobile.getString()).append(": ").append(phone)
        }

        // The false argument is passed through to showDialogDefaults unchanged.
        context.showDialogDefaults(
            R.string.pickup_point_title.getString(),
            message,
            false
        ) {
            if (hasPlace) {
                addButton(
                    text = R.string.about_map_build_route.getString(),
                    defaultAction = {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("geo:0,0?q=$latitude,$longitude(" + Uri.encode(routeTitle) + ")")
                            )
                        )
                        cancelClick()
                    }
                )
            }
            if (hasPhone) {
                addButton(
                    text = R.string.general_call.getString(),
                    defaultAction = {
                        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)))
                        cancelClick()
                    }
                )
            }
            addCancelButton(onClickDefaults = { cancelClick() })
        }
    }

    /**
     * Shows a "Build route to [address]?" confirmation dialog.
     */
    fun showRouteDialog(
        context: Context,
        routeTitle: String,
        address: String,
        latitude: Double,
        longitude: Double
    ) {
        context.showAttentionTextDialogDefaults(
            title = R.string.navigation_route.getString() + "\n" + address
        ) {
            addButton(
                text = R.string.general_yes.getString(),
                defaultAction = {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("geo:0,0?q=$latitude,$longitude(" + Uri.encode(routeTitle) + ")")
                        )
                    )
                }
            )
            addButton(
                text = R.string.general_no.getString(),
                defaultAction = {}
            )
        }
    }
}
