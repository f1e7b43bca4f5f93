/*
 * Fills a dialog with a button tagged selectButtonTag that runs FreeItemsSelectAction for the view
 * and manager, plus a cancel button. Because it is a (DialogBuilder) -> Unit, it can be passed
 * wherever a builder lambda is expected.
 */
package com.norneno.domain.managers

import app.bottomdialog.ResourceUtils
import app.specialoffer.freeitems.SpecialOfferFreeItemsView
import ru.NorneNo.EssentukiShawerma.R
import ui.dialog.DialogBuilder
import ui.dialog.addButton

class ShowFreeItemsToChooseAction(
    private val selectButtonTag: String,
    private val view: SpecialOfferFreeItemsView,
    private val manager: SpecialOfferManager
): (DialogBuilder) -> Unit {
    override fun invoke(builder: DialogBuilder) {
        builder.addButton(
            ResourceUtils.getString(R.string.menu_add),
            selectButtonTag,
            action = FreeItemsSelectAction(view, manager)
        )
        builder.addButton(
            ResourceUtils.getString(R.string.general_cancel),
            action = CancelFreeItemsAction()
        )

    }
}
