package com.norneno.domain.managers

import app.specialoffer.freeitems.SpecialOfferFreeItemsView

/** The gift picker's select button: the picked gifts go to the basket. */
class FreeItemsSelectAction(
    private val view: SpecialOfferFreeItemsView,
    private val manager: SpecialOfferManager,
) : () -> Unit {
    /**
     * The selection is read at tap time, so the gifts picked at that moment are the ones added.
     */
    override fun invoke() = manager.addFreeItems(view.getSelectedItems())
}

/** The gift picker's cancel button: the dialog closes by itself. */
class CancelFreeItemsAction : () -> Unit {
    override fun invoke() = Unit
}
