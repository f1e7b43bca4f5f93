/*
 * Lists the offer kinds, each with a message string resource; several pairs share one, such as the
 * fixed and percent discounts on items. The flags below are derived from the constant's name by
 * prefix and substring tests, so renaming or adding a constant changes what it counts as.
 * SpecialOfferTypeParser maps the raw name string to a constant.
 */
package com.norneno.data.dto.specialOffers

import androidx.annotation.StringRes
import ru.NorneNo.EssentukiShawerma.R

enum class SpecialOfferType(@StringRes val messageRes: Int) {
    PERCENT_DISCOUNT_ON_ALL_ORDER(R.string.offer_type_percent_all_order),
    FIXED_DISCOUNT_ON_ALL_ORDER(R.string.offer_type_fixed_all_order),
    FREE_DELIVERY(R.string.offer_type_free_delivery),
    PERCENT_DISCOUNT_ON_ITEMS(R.string.offer_type_discount_items),
    FIXED_DISCOUNT_ON_ITEMS(R.string.offer_type_discount_items),
    PERCENT_DISCOUNT_ON_ITEMS_FROM_CATEGORIES(R.string.offer_type_discount_categories),
    FIXED_DISCOUNT_ON_ITEMS_FROM_CATEGORIES(R.string.offer_type_discount_categories),
    FREE_ITEM_TO_CHOOSE(R.string.offer_type_free_item_for_sum),
    FREE_ITEM_TO_CHOOSE_IF_BUY_ITEMS(R.string.offer_type_free_item_for_items),
    FREE_ITEM_TO_CHOOSE_IF_BUY_ITEMS_FROM_CATEGORIES(R.string.offer_type_free_item_for_categories),
    FIXED_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_FROM_ITEMS(R.string.offer_type_cheapest_from_items),
    FIXED_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_FROM_CATEGORIES(R.string.offer_type_cheapest_from_categories),
    PERCENT_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_FROM_ITEMS(R.string.offer_type_cheapest_from_items),
    PERCENT_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_FROM_CATEGORIES(R.string.offer_type_cheapest_from_categories),
    FIXED_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_IN_CART(R.string.offer_type_cheapest_in_cart),
    PERCENT_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_IN_CART(R.string.offer_type_cheapest_in_cart),
    FIXED_DISCOUNT_ON_NEXT_ITEM(R.string.offer_type_next_item),
    FIXED_DISCOUNT_ON_NEXT_ITEM_FROM_CATEGORIES(R.string.offer_type_next_item_from_categories),
    PERCENT_DISCOUNT_ON_NEXT_ITEM(R.string.offer_type_next_item),
    PERCENT_DISCOUNT_ON_NEXT_ITEM_FROM_CATEGORIES(R.string.offer_type_next_item_from_categories);

    /**
     * E.g. FIXED_DISCOUNT_ON_NEXT_ITEM_FROM_CATEGORIES is fixed, a discount, next-item and from
     * categories, while FREE_DELIVERY matches none of these flags.
     */
    val isFixed get() = name.startsWith("FIXED_")
    val isPercent get() = name.startsWith("PERCENT_")
    val isDiscount get() = isFixed || isPercent
    val isFreeItem get() = name.startsWith("FREE_ITEM")
    val isMinPriceItem get() = name.contains("MINIMUM_COST")
    val isNextItem get() = name.contains("NEXT_ITEM")
    /**
     * Matches only the four items and items-from-categories discounts; the ITEM_WITH_MINIMUM_COST
     * names lack the S and do not match.
     */
    val isOnItems get() = name.contains("_DISCOUNT_ON_ITEMS")
    val fromCategories get() = name.endsWith("FROM_CATEGORIES")

    /** The offer counts against a list of items or categories (ids.condition / ids.action). */
    val hasConditionList get() = name.endsWith("_ITEMS") || fromCategories || this == FIXED_DISCOUNT_ON_NEXT_ITEM ||
            this == PERCENT_DISCOUNT_ON_NEXT_ITEM
}

/** Reads the raw type the server sends (the SpecialOfferType name). */
object SpecialOfferTypeParser {
    /**
     * Exact, case-sensitive match on the name; null or an unknown name gives null instead of the
     * exception valueOf would throw.
     */
    fun parse(type: String?): SpecialOfferType? = SpecialOfferType.values().firstOrNull { it.name == type }

    /**
     * Unknown or null types count as neither a discount nor a free item.
     */
    fun isDiscount(type: String?) = parse(type)?.isDiscount == true

    fun isFreeItem(type: String?) = parse(type)?.isFreeItem == true
}
