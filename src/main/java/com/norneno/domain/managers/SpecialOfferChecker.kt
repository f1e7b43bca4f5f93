package com.norneno.domain.managers

import com.norneno.data.dto.specialOffers.SpecialOffer
import com.norneno.data.dto.specialOffers.SpecialOfferError
import com.norneno.data.ws.response.CheckSpecialOffersResponse
import com.norneno.domain.Basket
import com.norneno.domain.background.callback.BaseLoadCallback
import com.norneno.domain.command.CheckSpecialOffersCommand
import com.norneno.domain.controller.IController
import javax.inject.Inject

/**
 * The online check of offers: offers not checked yet are sent to the server, which sets each one's
 * onlineOfferError. Offers the server refuses leave the list; the rest are handed to the basket.
 */
class SpecialOfferChecker @Inject constructor(
    private val controller: IController,
    private val basket: Basket,
) {
    /**
     * offers is changed in place: refused offers are removed before onDone runs.
     */
    fun checkSpecialOffers(offers: MutableList<SpecialOffer>, onDone: () -> Unit) {
        val unchecked = offers.filterNot { it.isApiChecked() }
        // If every offer is already checked, no request is sent, but onDone still runs.
        if (unchecked.isEmpty()) {
            finish(offers, onDone)
            return
        }
        val callback = BaseLoadCallback<CheckSpecialOffersResponse>()
        callback.onSuccess = { response ->
            unchecked.forEach { offer ->
                offer.onlineOfferError = response.data?.firstOrNull { it.id == offer.id }?.error
                // An offer is marked checked even when the answer lacks its id. Its error is then
                // null and the offer stays.
                offer.setApiChecked(true)
            }
            finish(offers, onDone)
        }
        // Without an answer the offers stay unchecked (asked again next time) and only the local rules apply.
        callback.onError = { finish(offers, onDone) }
        // Only the ids of unchecked offers are sent.
        controller.execute(CheckSpecialOffersCommand(unchecked.map { it.id }), callback, false)
    }

    /**
     * Answers are not dropped: another screen may be waiting for the same check, and the screen that
     * detaches has its listeners removed by SpecialOfferManager.detach.
     */
    fun detach() {
    }

    private fun finish(offers: MutableList<SpecialOffer>, onDone: () -> Unit) {
        // Both null and NONE keep the offer.
        offers.removeAll { it.onlineOfferError != null && it.onlineOfferError != SpecialOfferError.NONE }
        basket.checkedOffers = offers
        onDone()
    }
}
