/*
 * Describes one special offer read from JSON and tells whether it applies now: isDateWork,
 * isDayWork and isTimeWork each test one part of the schedule against a Calendar, and the type
 * flags come from SpecialOfferType. It also carries online check state (onlineOfferError,
 * apiChecked, offerPromoWork), which setApiChecked resets and setOnlineParameters copies from
 * another instance.
 */
package com.norneno.data.dto.specialOffers

import basket.entry.BasketEntry
import com.norneno.data.dto.DeliveryMethod
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.delivery.TimePeriod
import com.norneno.data.dto.foods.CategoryFood
import com.norneno.data.dto.foods.DaysOfWeek
import com.google.gson.annotations.SerializedName
import java.util.Calendar
import java.util.Date

/** Ids an offer acts on or asks for; [itemsCart] and [categoriesFood] are resolved from the menu. */
class OfferIdSet(
    val items: List<Int>? = null,
    val categories: List<Int>? = null,
) {
    /**
     * Null until something assigns them; nothing in this class fills them.
     */
    var itemsCart: List<CartItem>? = null
    var categoriesFood: List<CategoryFood>? = null
}

/**
 * offerIds picks condition for the two buy-to-get-free types and action for all others.
 */
class OfferIds(
    val action: OfferIdSet? = null,
    val condition: OfferIdSet? = null,
)

class SpecialOffer(
    val id: Int = 0,
    val name: String? = null,
    val description: String? = null,
    val image: String? = null,
    val promoCode: String? = null,
    val type: SpecialOfferType? = null,
    val operatingMode: OperationMode? = null,
    val deliveryMethod: DeliveryMethod? = null,
    val discount: Double? = null,
    val ids: OfferIds? = null,
    val countItemsForAction: Int? = null,
    @SerializedName("countItemsForCondition") private val conditionCount: Int? = null,
    val multipleSum: Float? = null,
    val fromSum: Double? = null,
    val toSum: Double? = null,
    /** Start and end of the offer, epoch milliseconds. */
    @SerializedName("dateAvailable") private val dateAvailableMillis: Long? = null,
    @SerializedName("dateExpiration") private val dateExpirationMillis: Long? = null,
    val daysOfWeek: DaysOfWeek? = null,
    val timePeriod: TimePeriod? = null,
    val oneItemFromConditions: Boolean = false,
    val automaticOldCostForItems: Boolean = false,
    val authorizedUsersEnabled: Boolean = false,
    val workWithPayBonusesEnabled: Boolean = true,
    val useOnlyOneTime: Boolean = false,
    val fromToSumsItemsFromConditions: Boolean = false,
    val reuse: Boolean = false,
    val firstPurchaseEnabled: Boolean = false,
    val useOnlyBirthday: Boolean = false,
    private val visible: Boolean = true,
) : BasketEntry {

    /** Set by the online check; null until the offer has been checked. */
    var onlineOfferError: SpecialOfferError? = null
    var offerPromoWork: Boolean = false
    private var apiChecked: Boolean = false

    /**
     * Never below 1: null gives 1, 0 or -2 give 1, and 3 stays 3.
     */
    val countItemsForCondition: Int get() = maxOf(1, conditionCount ?: 1)
    val dateAvailable: Date? get() = dateAvailableMillis?.let { Date(it) }
    val dateExpiration: Date? get() = dateExpirationMillis?.let { Date(it) }

    val isPromo get() = operatingMode == OperationMode.PROMO
    val isAutomatic get() = operatingMode == OperationMode.AUTOMATIC
    val isInforming get() = operatingMode == OperationMode.INFORMING
    val isDiscount get() = type?.isDiscount == true
    val isFixedDiscountType get() = type?.isFixed == true
    val isPercentDiscountType get() = type?.isPercent == true
    val isFreeItemType get() = type?.isFreeItem == true
    val isMinPriceItemType get() = type?.isMinPriceItem == true
    val isNextItemType get() = type?.isNextItem == true
    val isOnItemsType get() = type?.isOnItems == true
    val isTypeSumForConditions get() = type?.hasConditionList == true

    /** Gift offers count what must be bought (condition); discounts count what they act on. */
    val offerIds: OfferIdSet?
        get() = if (type == SpecialOfferType.FREE_ITEM_TO_CHOOSE_IF_BUY_ITEMS ||
            type == SpecialOfferType.FREE_ITEM_TO_CHOOSE_IF_BUY_ITEMS_FROM_CATEGORIES
        ) ids?.condition else ids?.action

    fun fromCategories() = type?.fromCategories == true

    fun isApiChecked() = apiChecked

    fun setApiChecked(checked: Boolean) {
        apiChecked = checked
        // Unchecking also drops any earlier error, so an old result is not kept through a recheck.
        if (!checked) onlineOfferError = null
    }

    fun setOnlineParameters(other: SpecialOffer) {
        onlineOfferError = other.onlineOfferError
        apiChecked = other.apiChecked
        offerPromoWork = other.offerPromoWork
    }

    /**
     * Hidden when visible is false or the expiration has passed; a missing expiration never
     * expires. The start date is not checked here.
     */
    fun isItVisible() = visible && (dateExpirationMillis ?: Long.MAX_VALUE) >= System.currentTimeMillis()

    fun isDateWork(calendar: Calendar): Boolean {
        val now = calendar.timeInMillis
        // Both ends are inclusive; a missing start or end leaves that side open.
        return (dateAvailableMillis ?: Long.MIN_VALUE) <= now && now <= (dateExpirationMillis ?: Long.MAX_VALUE)
    }

    /** Days are ISO weekday numbers, 1 = Monday … 7 = Sunday; no days means every day. */
    fun isDayWork(calendar: Calendar): Boolean {
        val days = daysOfWeek?.days
        if (days.isNullOrEmpty()) return true
        // Converts Calendar days (Sunday 1 … Saturday 7) to ISO: Sunday (1+5)%7+1 = 7, Monday
        // (2+5)%7+1 = 1, Saturday (7+5)%7+1 = 6.
        val isoDay = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
        // Day entries are strings; blanks are trimmed and non-numbers never match.
        return days.any { it.trim().toIntOrNull() == isoDay }
    }

    /** Inside the time period ("HH:mm" bounds, it may run over midnight); no period means all day. */
    fun isTimeWork(calendar: Calendar): Boolean {
        val period = timePeriod ?: return true
        // An unparsable start or end counts as no period, so the offer works all day.
        val from = minutes(period.start) ?: return true
        val to = minutes(period.end) ?: return true
        val now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        // Both ends are inclusive. Over midnight, 22:00–02:00 gives from 1320 and to 120; 01:00 is
        // 60, which is ≤ 120, so it works, while 12:00 (720) fails both tests.
        return if (from <= to) now in from..to else now >= from || now <= to
    }

    private fun minutes(time: String): Int? {
        val parts = time.trim().split(":")
        // "9:30" gives 570 and "9" gives 540 (missing minutes count as 0); a non-numeric hour
        // gives null.
        return (parts.getOrNull(0)?.toIntOrNull() ?: return null) * 60 + (parts.getOrNull(1)?.toIntOrNull() ?: 0)
    }

    override fun getDiffId() = id

    /**
     * Only id, name, promoCode, offerPromoWork and type feed the hash, so changes to other fields
     * leave it the same.
     */
    override fun getHash() = listOf(id, name, promoCode, offerPromoWork, type).hashCode()
}
