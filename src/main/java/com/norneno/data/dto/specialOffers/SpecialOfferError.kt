/*
 * Outcomes an offer check stores in SpecialOffer.onlineOfferError; setApiChecked(false) clears it
 * back to null.
 */
package com.norneno.data.dto.specialOffers

enum class SpecialOfferError {
    NONE,
    PROMO_COUNT,
    FIRST_PURCHASE,
    PROMO_REUSE,
    AUTHORIZED,
    WORK_WITH_BONUSES,
    DATE_WORK,
    DAY_WORK,
    TIME_WORK,
    SUM,
    ITEMS_IN_BASKET,
    CATEGORIES_IN_BASKET,
    PICKUP,
    DELIVERY,
    NO_ITEMS_FOR_FREE_ITEM,
    BIRTHDAY,
}
