package com.norneno.data.ws.response

import com.norneno.data.dto.specialOffers.SpecialOfferError

/** The server's per-client verdict on offers: [error] is null or NONE when the offer may be used. */
class CheckSpecialOffersResponse : BaseResponse() {
    var data: List<OfferCheck>? = null

    /**
     * id is the offer's id; an entry without it keeps the default 0.
     */
    class OfferCheck(val id: Int = 0, val error: SpecialOfferError? = null)
}
