package com.norneno.domain.command

import com.norneno.data.ws.response.GetPromoOfferResponse

/** The special offer of a promo code; an unknown code is answered with an error. */
class GetPromoSpecialOfferCommand(private val promoCode: String) : BaseCommand<GetPromoOfferResponse>() {
    /**
     * Not cached; an error in the answer is thrown as its own exception.
     */
    override fun execute(): GetPromoOfferResponse =
        request(api.getPromoSpecialOffer(promoCode), GetPromoOfferResponse::class.java)
}
