/*
 * Shows a two-button dialog telling the user that the basket is below the minimum order sum. The
 * message is built once, in the constructor, from the basket, the pickup flag and the bonuses to
 * pay. It reads `SumManager`, `SettingsPref` and `LocationPref` at that moment. Both buttons
 * report through `listener`, so it must be assigned before the user taps.
 */
package app.basket2

import android.app.Dialog
import android.content.Context
import app.bottomdialog.PriceFormatter
import app.bottomdialog.ResourceUtils
import app.bottomdialog.createDialog
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.domain.Basket
import com.norneno.domain.managers.SumManager
import ru.NorneNo.EssentukiShawerma.R
import ui.dialog.addButton

/**
 * Диалог уведомления о недостижении необходимой минимальной суммы заказа.
 */
class MinSumDialog(context: Context, basket: Basket) {
    private val dialog: Dialog

    init {
        // The button lambdas use `dialog` only when tapped. By then this assignment has finished,
        // so they never see it unset.
        dialog = context.createDialog(message = buildMinSumMessage(
            basket,
            LocationPref.isPickup,
            basket.bonusesToPay
        )
        ) {
            addButton(
                ResourceUtils.getString(R.string.general_go_to_menu)
            ) {
                // With no listener, the tap neither dismisses the dialog nor calls anything.
                // Dismissal comes before the callbacks.
                if (listener != null) {
                    dialog.dismiss()
                    listener!!.onGoMenu()
                    listener!!.onCloseDialog()
                }
            }
            addButton(
                ResourceUtils.getString(R.string.general_good)
            ) {
                if (listener != null) {
                    dialog.dismiss()
                    listener!!.onCloseDialog()
                }
            }
        }
    }

    /**
     * Example: a minimum sum of 500 and a current minimum price of 350 give a shortfall of 150. If
     * items A and B are listed, the text is the "in price" variant with "A, B" and 150.
     */
    private fun buildMinSumMessage(
        basket: Basket,
        isPickup: Boolean,
        bonusesToPay: Double
    ): String {
        var message: String

        val items: MutableList<CartItem> = ArrayList()
        for (item in basket.items) {
            // Only items whose `cartSettings.minimumSum` flag is false get named in the message.
            if (!item.cartSettings.minimumSum) {
                items.add(item)
            }
        }
        var itemNames = ""
        for (item in items) {
            itemNames += item.name + ", "
        }

        val price = PriceFormatter.formatPrice(
            SumManager.getMinSum(isPickup) - SumManager.getCurrentMinPrice(
                basket,
                bonusesToPay
            )
        )

        // An empty name list means every item has the flag set, so the generic text without names
        // is used.
        if (itemNames.length == 0) {
            message = String.format(ResourceUtils.getString(R.string.basket_min_sum_error), price)
        } else {
            // Drops the trailing ", " left by the loop, so "A, B, " becomes "A, B".
            itemNames = itemNames.substring(0, itemNames.length - 2)
            message = String.format(
                ResourceUtils.getString(R.string.basket_min_sum_error_in_price), itemNames,
                price
            )
        }
        val bonusesSettings = SettingsPref.bonusesSettings
        // A null `bonusesSettings` compares unequal to false, so no bonus sentence is appended.
        if (bonusesSettings?.minimumSum == false) {
            message += " " + ResourceUtils.getString(
                R.string.basket_min_sum_error_bonuses
            )
        }
        return message
    }

    var listener: Listener? = null

    /**
     * Слушатель, который информирует об обработке события.
     */
    interface Listener {
        /**
         * Перейти в меню.
         */
        fun onGoMenu()

        /**
         * Закрыть диалог.
         */
        fun onCloseDialog()
    }

    /**
     * Отобразить диалог.
     */
    fun show() {
        dialog.show()
    }
}
