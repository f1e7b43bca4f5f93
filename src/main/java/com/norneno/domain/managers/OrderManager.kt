/*
 * Checks whether an order can be placed before it goes ahead. It first asks WorkManager whether
 * ordering is open. It then compares the part of the basket counting toward the minimum with the
 * chosen district's or pickup point's minimum, and shows MinSumDialog when the basket falls short.
 */
package com.norneno.domain.managers

import android.content.Context
import app.basket2.MinSumDialog
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.pref.LocationPref
import com.norneno.domain.Basket
import host.Router
import javax.inject.Inject

class OrderManager @Inject constructor(private val basket: Basket) {

    /** Whether an order can be placed now; when not, the reason is shown. */
    fun canProcessOrder(context: Context): Boolean {
        if (!WorkManager.checkWork(context)) return false
        if (SumManager.getCurrentMinPrice(basket, basket.bonusesToPay) < SumManager.getMinSum(LocationPref.isPickup)) {
            MinSumDialog(context, basket).apply {
                listener = object : MinSumDialog.Listener {
                    // Only a Router context can jump back to the menu; otherwise the button does
                    // nothing.
                    override fun onGoMenu() = (context as? Router)?.openMenuItem(MenuTypeItem.MENU, true) ?: Unit
                    override fun onCloseDialog() {}
                }
            }.show()
            return false
        }
        return true
    }
}
