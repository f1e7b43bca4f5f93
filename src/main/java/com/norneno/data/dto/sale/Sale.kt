/*
 * Wraps an offer, copying its id, with an isShowDetail flag that starts false.
 */
package com.norneno.data.dto.sale

import com.norneno.data.dto.specialOffers.SpecialOffer

class Sale(val offer: SpecialOffer) {
    val id = offer.id
    var isShowDetail = false
}
