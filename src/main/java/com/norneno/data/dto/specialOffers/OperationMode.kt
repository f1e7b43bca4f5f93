/*
 * The modes an offer runs in, tested by SpecialOffer.isPromo, isAutomatic and isInforming.
 */
package com.norneno.data.dto.specialOffers

enum class OperationMode { AUTOMATIC, PROMO, INFORMING }
