package com.norneno.domain.command

import com.norneno.data.pref.LocationPref
import com.norneno.data.ws.response.BranchDataResponse

/** The menu, labels, modifier groups and offers of the chosen district or pickup point. */
class GetBranchDataCommand : BaseCommand<BranchDataResponse>() {
    /**
     * E.g. "branch_data_d12" for delivery at base branch 12, or "branch_data_p0" for pickup with
     * no base branch.
     */
    override val cacheKey
        get() = "branch_data_" + (if (LocationPref.isDelivery) "d" else "p") + (LocationPref.baseBranch()?.id ?: 0)

    override fun execute(): BranchDataResponse = request(api.getBranchData(), BranchDataResponse::class.java)

    /**
     * Marks the cached object itself, so the stored entry stays flagged for every later read.
     */
    override fun fromCache(cached: BranchDataResponse) = cached.apply { isCache = true }
}
