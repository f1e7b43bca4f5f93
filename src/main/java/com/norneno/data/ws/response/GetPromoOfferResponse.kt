package com.norneno.data.ws.response

import com.norneno.data.dto.specialOffers.SpecialOffer

class GetPromoOfferResponse : BaseResponse() {
    /**
     * The promo offer found for a code, which is null when absent.
     */
    var data: SpecialOffer? = null
}
