package com.norneno.domain.cache

import com.norneno.data.ws.response.BranchDataResponse

/** The branch data last loaded, shared by the menu, basket and offers. */
object BranchDataCache {
    var branchData: BranchDataResponse? = null
        /**
         * The getter is renamed so it does not clash on the JVM with getBranchData below.
         */
        @JvmName("branchData") get

    fun getBranchData() = branchData

    fun clear() {
        branchData = null
    }

    /**
     * Does nothing when no data or no offers are loaded; otherwise it resets the checked flag of
     * every offer.
     */
    fun clearSpecialOffersOnlineChecks() {
        branchData?.specialOffers?.forEach { it.setApiChecked(false) }
    }
}
