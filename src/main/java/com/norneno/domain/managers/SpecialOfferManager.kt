/*
 * Works out which special offers apply to the basket, attaches per-line discount records to basket
 * lines and to cached menu item parameters, and builds the text that explains offers and their
 * failures. The public applyOffers registers a callback and calls getSpecialOffers. That method
 * gathers the cached branch offers plus the basket's promo offers, hands them to offerChecker,
 * keeps only those isSpecialOfferWork accepts, and then invokes the callback. The callback clears
 * and re-adds discount records on the basket, then on the menu. basketItemsForOffer picks the
 * lines an offer covers and maxApplyForOffer counts how many times it applies. Pending callbacks
 * live in a map whose keys start with the caller's key, so detach can drop them before the checker
 * answers.
 */
package com.norneno.domain.managers

import app.activity.BaseActivity
import android.content.Context
import com.norneno.data.dto.DeliveryMethod
import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.cart.CartSpecialOffer
import com.norneno.data.dto.cart.CartSpecialOfferType
import com.norneno.data.dto.history.HistoryDiscountType
import com.norneno.data.dto.history.HistorySpecialOffer
import com.norneno.data.dto.specialOffers.OperationMode
import com.norneno.data.dto.specialOffers.SpecialOffer
import com.norneno.data.dto.specialOffers.SpecialOfferError
import com.norneno.data.dto.specialOffers.SpecialOfferType
import com.norneno.data.dto.specialOffers.SpecialOfferTypeParser
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.BranchDataResponse
import com.norneno.domain.Basket
import com.norneno.domain.cache.BranchDataCache
import com.norneno.domain.di.scope.PerApplication
import com.norneno.domain.useCase.BranchUseCase
import com.norneno.domain.utility.DateUtils
import com.norneno.domain.utility.NorneNoCalendar
import com.norneno.presentation.base.bottomDialog.BottomDialog
import app.bottomdialog.PriceFormatter.formatPercent
import app.bottomdialog.PriceFormatter.formatPrice
import com.norneno.domain.managers.TranslateStringManager.getTranslatedQuantityString as getPluralString
import app.bottomdialog.ResourceUtils
import app.bottomdialog.getString
import navigation.ScreenFactory
import app.bottomdialog.removeKeysStartingWith
import app.bottomdialog.PriceFormatter.roundPrice
import app.bottomdialog.showAttentionResDialog
import app.bottomdialog.showBottomDialog
import app.specialoffer.freeitems.SpecialOfferFreeItemsView
import ru.NorneNo.EssentukiShawerma.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Holds only the injected basket and checker plus the pending-callback map. Offer results are
 * written straight into basket lines and cached menu parameters rather than stored here.
 */
@PerApplication
class SpecialOfferManager(
    private val context: Context,
    private val basket: Basket,
    private val offerChecker: SpecialOfferChecker,
) {
    /**
     * Maps callback tags of the form "<key>_<method>_<millis>" to optional callbacks. The key
     * prefix lets detach(key) find every tag a caller registered. Callbacks are removed from the
     * map before they run, so each fires at most once. A callback dropped by detach never fires.
     */
    private val listeners = mutableMapOf<String, ((offers: List<SpecialOffer>) -> Unit)?>()

    /**
     * Rebuilds every discount record on the basket from scratch for the given working offers. For
     * each discount offer that is automatic, or is a promo whose code is in the basket, it finds
     * the covered units and the apply count. It then adds one CartSpecialOffer to the real basket
     * line behind each covered unit group.
     */
    private fun applyOffers(offers: List<SpecialOffer>) {
        // The clearing has to run before any offer is applied. Otherwise a discount that stopped
        // applying would stay on the line, and records would pile up on each recalculation.
        basket.items.forEach { cartItem -> cartItem.clearItemOffers() }
        // Free gift lines take no part in discount calculations, either as covered units or as
        // counted conditions.
        val basketItems = basket.items
            .filterNot { cartItem -> cartItem.isFreeItem }

        // Offers are applied in list order, and a line can collect records from several offers
        // because addSpecialOffers is called once per matching offer.
        offers.forEach { specialOffer ->
            if (specialOffer.isDiscount && (!specialOffer.isPromo || basket.havePromoCode(specialOffer.promoCode))) {
                // An offer whose discount is null adds nothing.
                specialOffer.discount?.also { discount ->
                    val maxCount = maxApplyForOffer(specialOffer, basketItems)
                    // This usually returns clones whose counts are already cut down to the covered
                    // units, so the counts below are covered units, not the line's full count.
                    var basketItemsForOffer = basketItemsForOffer(specialOffer, basketItems)

                    // The list is cut once more to maxCount units in parameterId order. For
                    // example, with maxCount 1 and clones [A×2, B×1], only A×1 remains.
                    if (specialOffer.isMinPriceItemType && specialOffer.oneItemFromConditions) {
                        basketItemsForOffer = itemListForMaxCount(basketItemsForOffer, maxCount)
                    }
                    // return@forEach ends only this offer. The remaining offers are still applied.
                    if (maxCount <= 0 || basketItemsForOffer.isEmpty()) {
                        return@forEach
                    }

                    // For fixed offers this holds a currency amount, and for percent offers a
                    // percentage.
                    var orderDiscount = discount.toDouble()

                    val offerType = if (specialOffer.isFixedDiscountType) {
                        CartSpecialOfferType.DISCOUNT_FIXED
                    } else {
                        CartSpecialOfferType.DISCOUNT_PERCENT
                    }

                    // Total covered units, used to spread a fixed discount evenly.
                    val offerForCount = basketItemsForOffer.sumOf { cartItem -> cartItem.count }

                    // Full price of the covered units, compared against the total fixed discount
                    // below.
                    var costForOffer = 0.0
                    basketItemsForOffer.forEach { cartItem ->
                        costForOffer += (cartItem.chosenParameter.cost * cartItem.count)
                    }

                    //если скидка больше стоимости скидываемых блюд
                    val discountToPrice = orderDiscount * maxCount > costForOffer

                    // The fixed amount becomes a per-unit share. For example, 100 off applied
                    // twice over 3 covered units gives 200 / 3 ≈ 66.67 per unit. discountToPrice
                    // was computed just before with the undivided amount: if those 3 units cost
                    // 150 in total, 200 > 150 holds, and each line's discount becomes its own unit
                    // cost instead.
                    if (specialOffer.isFixedDiscountType) {
                        //равномерно распределяем сумму скидки по товарам, которые в неё идут
                        orderDiscount = maxCount * orderDiscount / offerForCount
                    }

                    // Records go onto the basket line found by sameWithParameter, not onto the
                    // clone. The first matching line receives the record.
                    basketItemsForOffer.forEach { basketItem ->
                        basketItems.firstOrNull { it.chosenParameter.sameWithParameter(basketItem.chosenParameter) }
                            ?.also { cartItem ->
                                val discountValue =
                                    if (discountToPrice && specialOffer.isFixedDiscountType) basketItem.chosenParameter.cost else orderDiscount

                                // forCount is the clone's covered count, which can be lower than
                                // the basket line's count. oldCostWithAutoSpecialOffers uses the
                                // check=false variant, so it reflects only the offer's static
                                // flags and promo-code presence, not the current conditions.
                                cartItem.addSpecialOffers(
                                    CartSpecialOffer(
                                        name = specialOffer.name ?: "",
                                        forCount = basketItem.count,
                                        discountAmount = discountValue,
                                        type = offerType,
                                        oldCostWithAutoSpecialOffers = isSpecialOfferWorkForMenuForOldCost(
                                            specialOffer,
                                            false,
                                        ),
                                        isNextItemType = specialOffer.isNextItemType
                                    )
                                )
                            }
                    }
                }
            }
        }

    }

    /**
     * Attaches percent-discount records to the parameters of every cached menu item. These records
     * are rebuilt on each applyOffers run, after the basket records. Only non-informing, non-promo
     * offers that pass isSpecialOfferWorkForMenuForOldCost with check=true qualify, and that check
     * includes isSpecialOfferWork with item checks skipped.
     */
    private fun applyOffersToMenuItemsForOldCost() {
        val menuItems = BranchDataCache.branchData?.getItems()
        // Without cached menu items there is nothing to mark, and any existing records are left as
        // they are.
        if (menuItems.isNullOrEmpty()) return

        // A null branch cache or a null offer list gives an empty list, which leads to the
        // clear-all path below.
        val allSpecialOffers =
            BranchDataCache.branchData?.specialOffers?.filter { offer -> offer.operatingMode != OperationMode.INFORMING }
                ?.filter { offer -> !offer.isPromo }?.filter { offer ->
                    isSpecialOfferWorkForMenuForOldCost(offer, true)
                } ?: emptyList()
        // When no offer qualifies, every parameter is still cleared, so records from an earlier
        // run do not survive.
        if (allSpecialOffers.isEmpty()) {
            menuItems.forEach { cartItem -> cartItem.parameters?.forEach { it.clearItemOffers() } }
            return
        }

        //только скидочные спец предложения
        menuItems.forEach { menuItem ->
            menuItem.parameters?.forEach { it.clearItemOffers() }
            // Parameters of items not flagged as discountable are cleared above but receive no
            // records.
            if (menuItem.cartSettings?.discount == true) {
                menuItem.parameters?.forEach { menuItemParameter ->
                    allSpecialOffers.forEach { specialOffer ->
                        specialOffer.discount?.also { discount ->
                            val specialForTypes = specialOffer.isNextItemType

                            // The type is always percent because the eligibility check admits only
                            // percent-discount offers. forCount is 1 because a menu parameter
                            // stands for a single unit.
                            val cartOffer = CartSpecialOffer(
                                name = specialOffer.name ?: "",
                                forCount = 1,
                                discountAmount = discount.toDouble(),
                                type = CartSpecialOfferType.DISCOUNT_PERCENT,
                                oldCostWithAutoSpecialOffers = specialOffer.automaticOldCostForItems,
                                isNextItemType = specialForTypes,
                            )
                            // Whole-order offers mark every parameter of every discountable item.
                            if (specialOffer.type == SpecialOfferType.PERCENT_DISCOUNT_ON_ALL_ORDER) {
                                menuItemParameter.addSpecialOffers(cartOffer)
                            } else {
                                // Other offers match a parameter when its parameterId is in the
                                // offer's action item ids, or its item's categoryId is in the
                                // action category ids. A missing list counts as empty.
                                val offerItemIds = specialOffer.ids?.action?.items ?: emptyList()
                                val offerCategoryIds =
                                    specialOffer.ids?.action?.categories ?: emptyList()

                                val itemInOffer =
                                    offerItemIds.any { id -> id == menuItemParameter.parameterId }
                                val categoryInOffer =
                                    itemInOffer || offerCategoryIds.any { id -> id == menuItem.categoryId }
                                if (itemInOffer || categoryInOffer) {
                                    menuItemParameter.addSpecialOffers(cartOffer)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps only the promo offers that currently pass isSpecialOfferWork and passes them to
     * basket.validatePromoWorkOffers. It runs inside the checker callback, after the online
     * results are in.
     */
    private fun validatePromoOffers() {
        val workOffers = basket.getPromoOffers(false)
            .filter { offer -> isSpecialOfferWork(offer) == null }
        basket.validatePromoWorkOffers(workOffers)
    }

    /**
     * Returns true and opens the gift selection only for free-item offers. For every other offer
     * type it does nothing and returns false.
     */
    fun applyOfferAndShowFreeItemsToChoose(
        activity: BaseActivity,
        specialOffer: SpecialOffer,
        addIfOneItemForPromo: Boolean = true,
    ): Boolean {
        return if (specialOffer.isFreeItemType) {
            showFreeItemsToChoose(activity, specialOffer, addIfOneItemForPromo)
            true
        } else {
            false
        }
    }

    /**
     * Registers the caller's callback under its own tag, then runs getSpecialOffers with the plain
     * key and an inner callback. The inner callback first rebuilds basket records, then menu
     * records, then hands the already filtered working offers to the caller. Calling detach(key)
     * before the check finishes drops both callbacks, so nothing is applied.
     */
    fun applyOffers(key: String, listener: ((offers: List<SpecialOffer>) -> Unit)? = null) {
        val callbackTag = "${key}_applyOffers_${System.currentTimeMillis()}"
        listeners[callbackTag] = listener
        getSpecialOffers(key, { offers ->
            applyOffers(offers)
            applyOffersToMenuItemsForOldCost()
            listeners.remove(callbackTag)?.invoke(offers)
        })
    }

    /**
     * Runs the same online check without touching basket or menu records. The inner tag becomes
     * "<key>_checkOffersOnline_<t1>_getSpecialOffers_<t2>", which still starts with key, so
     * detach(key) covers it.
     */
    fun checkAllOffersOnline(key: String, listener: ((offers: List<SpecialOffer>) -> Unit)? = null) {
        val callbackTag = "${key}_checkOffersOnline_${System.currentTimeMillis()}"
        getSpecialOffers(callbackTag, listener)
    }

    /**
     * Both effects are broad. offerChecker is shared by every caller, and the prefix match drops
     * every pending callback whose tag starts with key.
     */
    fun detach(key: String) {
        offerChecker.detach()
        listeners.removeKeysStartingWith(key)
    }

    /**
     * Number of gift units the basket may hold for a free-item offer. For example, 2 gifts per
     * apply (countItemsForAction, 1 when null) times 3 applies gives 6. Non-gift offers give 0.
     */
    fun getBasketMaxHaveFreeItems(specialOffer: SpecialOffer): Int {
        return if (specialOffer.isFreeItemType) {
            val forActionCount = specialOffer.countItemsForAction ?: 1
            val offerMaxApply = maxApplyForOffer(specialOffer, basket.items)

            forActionCount * offerMaxApply
        } else {
            0
        }
    }

    /**
     * Maps a failure code from isSpecialOfferWork to user text. Simple codes map to fixed strings,
     * while date, day, sum, item and category failures build their text from the offer. Codes not
     * listed here give null.
     */
    fun getOfferErrorDescription(
        specialOffer: SpecialOffer,
        error: SpecialOfferError,
    ): String? {

        return when (error) {
            SpecialOfferError.PROMO_COUNT -> getString(R.string.error_special_offer_promo_expired)
            SpecialOfferError.FIRST_PURCHASE -> getString(R.string.error_special_offer_first_purchase)
            SpecialOfferError.PROMO_REUSE -> getString(R.string.error_special_offer_promo_reuse)
            SpecialOfferError.AUTHORIZED -> getString(R.string.error_special_offer_authorized)
            SpecialOfferError.WORK_WITH_BONUSES -> getString(R.string.error_special_offer_work_with_bonuses)
            SpecialOfferError.DATE_WORK -> getOfferDateMessage(specialOffer)
            SpecialOfferError.DAY_WORK -> getOfferDayWorkMessage(specialOffer)
            // The template receives the offer's glued time period.
            SpecialOfferError.TIME_WORK -> getString(R.string.error_special_offer_time).format(
                specialOffer.timePeriod?.glued ?: ""
            )
            SpecialOfferError.SUM -> getOfferSumMessage(specialOffer)
            SpecialOfferError.ITEMS_IN_BASKET -> getOfferItemsInBasketMessage(specialOffer)
            SpecialOfferError.CATEGORIES_IN_BASKET -> getOfferCategoriesInBasketMessage(
                specialOffer
            )
            SpecialOfferError.PICKUP -> getString(R.string.error_special_offer_pickup)
            SpecialOfferError.DELIVERY -> getString(R.string.error_special_offer_delivery)
            SpecialOfferError.NO_ITEMS_FOR_FREE_ITEM -> getString(R.string.error_special_offer_promo_not_found)
            SpecialOfferError.BIRTHDAY -> getString(R.string.error_special_offer_birthday)
            else -> null
        }
    }

    /**
     * Builds the full description of an offer. First comes the type's main sentence, then an
     * optional block of conditions with one dash line per term, then an optional note on how many
     * items the condition needs. The parts are joined with spaces.
     */
    fun getOfferInfoMessage(specialOffer: SpecialOffer): String {
        // Fixed discounts are shown as a formatted price and percent discounts as the formatted
        // percent plus "%". A null percent shows as 0%.
        val discount: String = if (specialOffer.isFixedDiscountType) {
            specialOffer.discount?.let { discount ->
                formatPrice(discount)
            } ?: ""
        } else {
            "${specialOffer.discount?.formatPercent() ?: "0"}%"
        }
        // An offer without a type produces an empty description (the return after this block).
        specialOffer.type?.also { type ->
            val messages = arrayListOf<String>()
            // Each type's template is filled in the branch below. The argument order in each
            // branch must match that type's template, so adding a type needs both the template and
            // a branch.
            var message = getString(type.messageRes)

            // Names of the action items, which for gift types are the gifts to choose from. They
            // are used by the item-based branches.
            val conditionItemsMessage =
                specialOffer.ids?.action?.itemsCart?.joinToString(", ") { cartItem ->
                    cartItem.name ?: ""
                } ?: ""

            var conditionNamesMessage = ""

            var conditionCategoriesMessage = ""

            // Types whose template needs no arguments, such as free delivery, keep the raw
            // template text.
            when (specialOffer.type) {

                //%D на всё
                SpecialOfferType.PERCENT_DISCOUNT_ON_ALL_ORDER ->
                    message = message.format(discount)
                //F %D на всё
                SpecialOfferType.FIXED_DISCOUNT_ON_ALL_ORDER ->
                    message = message.format(discount)
                //Бесплатная доставка
                SpecialOfferType.FREE_DELIVERY -> {
                }
                //%D на товары
                SpecialOfferType.PERCENT_DISCOUNT_ON_ITEMS ->
                    message = message.format(discount, conditionItemsMessage)
                //F %D на товары
                SpecialOfferType.FIXED_DISCOUNT_ON_ITEMS ->
                    message = message.format(discount, conditionItemsMessage)
                //%D на товары из категорий
                SpecialOfferType.PERCENT_DISCOUNT_ON_ITEMS_FROM_CATEGORIES -> {
                    // Category-based discounts list the action categories, not the condition
                    // categories.
                    conditionCategoriesMessage =
                        specialOffer.ids?.action?.categoriesFood?.joinToString(", ") { categoryFood ->
                            categoryFood.name ?: ""
                        } ?: ""
                    message = message.format(discount, conditionCategoriesMessage)
                }
                //F %D на товары из категорий
                SpecialOfferType.FIXED_DISCOUNT_ON_ITEMS_FROM_CATEGORIES -> {
                    conditionCategoriesMessage =
                        specialOffer.ids?.action?.categoriesFood?.joinToString(", ") { categoryFood ->
                            categoryFood.name ?: ""
                        } ?: ""
                    message = message.format(discount, conditionCategoriesMessage)
                }

                //Подарок за сумму
                SpecialOfferType.FREE_ITEM_TO_CHOOSE ->
                    message = message.format(conditionItemsMessage)
                //Подарок за покупку
                SpecialOfferType.FREE_ITEM_TO_CHOOSE_IF_BUY_ITEMS_FROM_CATEGORIES -> {
                    // For gifts bought with categories, the first argument names the gifts and the
                    // second names the condition categories the customer must buy from.
                    conditionNamesMessage =
                        specialOffer.ids?.condition?.categoriesFood?.joinToString(", ") { categoryFood ->
                            categoryFood.name ?: ""
                        } ?: ""
                    message = message.format(conditionItemsMessage, conditionNamesMessage)
                }
                //Подарок за покупку
                SpecialOfferType.FREE_ITEM_TO_CHOOSE_IF_BUY_ITEMS -> {
                    // Here the second argument names the condition items rather than categories.
                    conditionNamesMessage =
                        specialOffer.ids?.condition?.itemsCart?.joinToString(", ") { cartItem ->
                            cartItem.name ?: ""
                        } ?: ""
                    message = message.format(conditionItemsMessage, conditionNamesMessage)
                }

                //F %D на самую дешевую к товары
                SpecialOfferType.FIXED_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_FROM_ITEMS ->
                    message = message.format(discount, conditionItemsMessage)
                //F %D на самую дешевую для товаров из категорий
                SpecialOfferType.FIXED_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_FROM_CATEGORIES -> {
                    conditionCategoriesMessage =
                        specialOffer.ids?.action?.categoriesFood?.joinToString(", ") { categoryFood ->
                            categoryFood.name ?: ""
                        } ?: ""
                    message = message.format(discount, conditionCategoriesMessage)
                }

                //P %D на самую дешевую к товары
                SpecialOfferType.PERCENT_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_FROM_ITEMS ->
                    message = message.format(discount, conditionItemsMessage)
                //P %D на самую дешевую для товаров из категорий
                SpecialOfferType.PERCENT_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_FROM_CATEGORIES -> {
                    conditionCategoriesMessage =
                        specialOffer.ids?.action?.categoriesFood?.joinToString(", ") { categoryFood ->
                            categoryFood.name ?: ""
                        } ?: ""
                    message = message.format(discount, conditionCategoriesMessage)
                }
                //F %D на самую дешевую в корзине
                SpecialOfferType.FIXED_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_IN_CART ->
                    message = message.format(discount)
                //P %D на самую дешевую в корзине
                SpecialOfferType.PERCENT_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_IN_CART ->
                    message = message.format(discount)

                //Скидка на следующее
                SpecialOfferType.FIXED_DISCOUNT_ON_NEXT_ITEM ->
                    message =
                        message.format(discount, conditionItemsMessage, specialOffer.countItemsForCondition.toString())
                //Скидка на следующее
                SpecialOfferType.FIXED_DISCOUNT_ON_NEXT_ITEM_FROM_CATEGORIES -> {
                    // Next-item templates receive three arguments: discount, names, and the
                    // required unit count as text.
                    conditionNamesMessage =
                        specialOffer.ids?.action?.categoriesFood?.joinToString(", ") { cartItem ->
                            cartItem.name ?: ""
                        } ?: ""
                    message = message.format(discount, conditionNamesMessage, specialOffer.countItemsForCondition.toString())
                }
                //Скидка на следующее
                SpecialOfferType.PERCENT_DISCOUNT_ON_NEXT_ITEM ->
                    message =
                        message.format(discount, conditionItemsMessage, specialOffer.countItemsForCondition.toString())
                //Скидка на следующее
                SpecialOfferType.PERCENT_DISCOUNT_ON_NEXT_ITEM_FROM_CATEGORIES -> {
                    conditionNamesMessage =
                        specialOffer.ids?.action?.categoriesFood?.joinToString(", ") { cartItem ->
                            cartItem.name ?: ""
                        } ?: ""
                    message = message.format(discount, conditionNamesMessage, specialOffer.countItemsForCondition.toString())
                }
                else -> {
                    //ничего
                }
            }

            // The main sentence always goes first, even when it is the unfilled template.
            messages.add(message)

            // Collects the offer's restrictions in a fixed order: authorization, bonus payment,
            // days, time, sum, and delivery method.
            val returnTermsMessages = arrayListOf<String>()
            if (specialOffer.authorizedUsersEnabled) {
                returnTermsMessages.add(getString(R.string.info_special_offer_authorized))
            }
            if (!specialOffer.workWithPayBonusesEnabled) {
                returnTermsMessages.add(getString(R.string.info_special_offer_not_work_bonuses))
            }
            // The info variant of the day text is used here, and it is null when the offer has no
            // usable days.
            val dayWorkMessage = getOfferDayWorkMessage(specialOffer, false)
            if (!dayWorkMessage.isNullOrEmpty()) {
                returnTermsMessages.add(dayWorkMessage)
            }

            val glued = specialOffer.timePeriod?.glued
            if (!glued.isNullOrEmpty()) {
                val timeWorkMessage =
                    getString(R.string.info_special_offer_time).format(glued)
                returnTermsMessages.add(timeWorkMessage)
            }

            val summaryWorkMessage = getOfferSumMessage(specialOffer, false)
            if (!summaryWorkMessage.isNullOrEmpty()) {
                returnTermsMessages.add(summaryWorkMessage)
            }

            // The two delivery-method terms are mutually exclusive, since the method is a single
            // value.
            if (specialOffer.deliveryMethod == DeliveryMethod.PICKUP) {
                returnTermsMessages.add(getString(R.string.info_special_offer_pickup))
            }
            if (specialOffer.deliveryMethod == DeliveryMethod.COURIER) {
                returnTermsMessages.add(getString(R.string.info_special_offer_delivery))
            }

            // Prefixing the first term with "\n-" and joining with ";\n-" puts every term on its
            // own dash line. For example, terms A and B become "\n-A;\n-B" inside the conditions
            // template.
            if (returnTermsMessages.isNotEmpty()) {
                returnTermsMessages[0] = "\n-" + returnTermsMessages[0]
                val returnTermsMessage = getString(R.string.info_special_offer_conditions)
                    .format(returnTermsMessages.joinToString(";\n-"))
                messages.add("\n\n$returnTermsMessage")
            }

            // The unit-count note appears only when more than one unit is required. This mirrors
            // messageOfferCondition.
            if (specialOffer.countItemsForCondition > 1) {
                // The count is passed twice: once to pick the plural form and once as the format
                // argument.
                val conditionItemCountMessage = getPluralString(
                    R.string.plurals_product_count_zero,
                    specialOffer.countItemsForCondition,
                    specialOffer.countItemsForCondition
                )
                if (specialOffer.oneItemFromConditions) {
                    if (specialOffer.fromCategories()) {
                        messages.add(
                            "\n${
                                getString(R.string.info_special_offer_one_from_condition_from_categories)
                                    .format(specialOffer.countItemsForCondition.toString())
                            }"
                        )
                    } else {
                        messages.add(
                            "\n${
                                getString(R.string.info_special_offer_one_from_condition)
                                    .format(specialOffer.countItemsForCondition.toString())
                            }"
                        )
                    }
                } else {
                    messages.add(
                        "\n${
                            getString(R.string.info_special_offer_not_one_from_condition)
                                .format(conditionItemCountMessage)
                        }"
                    )
                }
            }
            return getMessageForMessages(messages)
        }
        return ""
    }

    /**
     * Collects the candidate offers and runs the online check. The callback receives only the
     * offers that pass every local condition. The caller's callback is stored under its own tag,
     * so detach can drop it while the check is pending.
     */
    fun getSpecialOffers(
        key: String,
        listener: ((offers: List<SpecialOffer>) -> Unit)?,
    ) {
        val callbackTag = "${key}_getSpecialOffers_${System.currentTimeMillis()}"
        listeners[callbackTag] = listener

        val branchData = BranchDataCache.branchData
        // Without cached branch data, only the basket's promo offers are checked.
        val specialOffers = if (branchData == null) {
            mutableListOf()
        } else {
            branchData.specialOffers
                ?.filter { offer -> offer.operatingMode != OperationMode.INFORMING }
                ?.filterNot { offer -> offer.isPromo }
                ?.toMutableList() ?: mutableListOf()
        }
        // The promo offers added by code are checked and applied along with the automatic ones.
        specialOffers.addAll(basket.getPromoOffers(false))

        // Runs on the full branch offer list before the check, whenever branch data exists.
        branchData?.also { branchData ->
            BranchUseCase.mapSpecialOffersItems(branchData, branchData.specialOffers)
        }
        // The list is filtered, the promos are validated, and the callback runs only inside this
        // completion block, so everything here happens after the checker answers.
        offerChecker.checkSpecialOffers(specialOffers) {
            // Offers outside their conditions (date, day, time, sum, delivery, items...) must not apply.
            specialOffers.removeAll { offer -> isSpecialOfferWork(offer) != null }
            validatePromoOffers()
            listeners.remove(callbackTag)?.invoke(specialOffers)
        }
    }

    /**
     * Tells whether the basket already holds the full allowance of gifts for this offer. For
     * example, a maximum of 2 with 2 free lines' units for this offer id gives true. Non-gift
     * offers always give true.
     */
    fun isBasketHaveOfferFreeItems(specialOffer: SpecialOffer): Boolean {
        var availableCount = true
        if (specialOffer.isFreeItemType) {
            availableCount = basket.items
                .filter { cartItem -> cartItem.isFreeItem && cartItem.offerId == specialOffer.id }
                .sumOf { cartItem -> cartItem.count } >= getBasketMaxHaveFreeItems(specialOffer)
        }
        return availableCount
    }

    /**
     * Returns the first failed condition in a fixed order, or null when the offer applies. The
     * order decides which code is shown: an offer that is both out of time and below the sum
     * reports TIME_WORK. skipItems stops before the item and category checks. The defaults read
     * the user flag and the calendar at call time.
     */
    fun isSpecialOfferWork(
        specialOffer: SpecialOffer,
        skipItems: Boolean = false,
        isUserRegistered: Boolean = UserPref.isUserRegistered(),
        calendar: Calendar = NorneNoCalendar.getInstance(),
    ): SpecialOfferError? {
        val bonusesToPay = basket.getBonusesToPay()
        val isPickup = LocationPref.isPickup
        // An error already recorded on the offer, other than NONE, takes precedence over every
        // local check.
        if (specialOffer.onlineOfferError != null && specialOffer.onlineOfferError != SpecialOfferError.NONE) {
            return specialOffer.onlineOfferError
        }
        // A gift offer with no gift list can never be applied, whatever the basket holds.
        if (specialOffer.isFreeItemType) {
            val freeItems = specialOffer.ids?.action?.itemsCart ?: emptyList()
            if (freeItems.isEmpty()) {
                return SpecialOfferError.NO_ITEMS_FOR_FREE_ITEM
            }
        }

        //CHECK ORDER TYPE
        if (specialOffer.deliveryMethod == DeliveryMethod.PICKUP && !isPickup) {
            return SpecialOfferError.PICKUP
        }

        if (specialOffer.deliveryMethod == DeliveryMethod.COURIER && isPickup) {
            return SpecialOfferError.DELIVERY
        }

        if (specialOffer.authorizedUsersEnabled && !isUserRegistered) {
            return SpecialOfferError.AUTHORIZED
        }

        // Any positive bonus amount to pay blocks offers that forbid bonus payment.
        if (!specialOffer.workWithPayBonusesEnabled && bonusesToPay > 0.0) {
            return SpecialOfferError.WORK_WITH_BONUSES
        }

        if (!isDateWork(specialOffer, calendar)) {
            return SpecialOfferError.DATE_WORK
        }

        if (!isDayWork(calendar, specialOffer)) {
            return SpecialOfferError.DAY_WORK
        }

        if (!isTimeWork(calendar, specialOffer)) {
            return SpecialOfferError.TIME_WORK
        }

        // The sum check comes before the item checks, so the menu path that skips items still
        // enforces it.
        if (!isSumEnough(specialOffer)) {
            return SpecialOfferError.SUM
        }
        if (skipItems) {
            return null
        }

        // Item and category checks call maxApplyForOffer and so run the full coverage calculation.
        // That makes them the costliest checks, and they run last.
        if (!isItemsInBasket(specialOffer)) {
            return SpecialOfferError.ITEMS_IN_BASKET
        }
        if (!isCategoriesInBasket(specialOffer)) {
            return SpecialOfferError.CATEGORIES_IN_BASKET
        }
        return null
    }

    /**
     * Opens gift selection for a free-item offer. It shows an attention dialog when the offer
     * lists no gifts. There is a shortcut with no dialog: a promo offer with exactly one gift and
     * one unit per apply, when addIfOneItemForPromo is set, gets a clone of that gift added to the
     * basket.
     */
    fun showFreeItemsToChoose(
        activity: BaseActivity,
        specialOffer: SpecialOffer,
        addIfOneItemForPromo: Boolean,
    ) {
        val freeItems = specialOffer.ids?.action?.itemsCart
        if (freeItems.isNullOrEmpty()) {
            activity.showAttentionResDialog(R.string.error_special_offer_promo_not_found) {}
            return
        }
        val specialOfferForAction = specialOffer.countItemsForAction
        if (freeItems.size == 1 && specialOfferForAction != null && specialOfferForAction == 1 && specialOffer.isPromo && addIfOneItemForPromo) {
            basket.addItem(freeItems[0].clone())
            return
        }

        showFreeItemsToChoose(activity, freeItems, specialOffer)
    }

    /**
     * Returns the lines (the same objects, not clones) whose parameterId equals itemId. When
     * addedCheckerDiscount is set, only lines flagged as discountable are kept.
     */
    private fun basketItemsForId(
        basketItems: List<CartItem>,
        addedCheckerDiscount: Boolean,
        itemId: Int,
    ): MutableList<CartItem> {
        return basketItems.sortedBy { cartItem ->
            cartItem.parameterId
        }.filter { cartItem ->
            cartItem.parameterId == itemId &&
                    if (addedCheckerDiscount) {
                        cartItem.cartSettings.discount
                    } else {
                        true
                    }
        }.toMutableList()
    }

    /**
     * Returns the units an offer covers, usually as clones with reduced counts. Whole-order offers
     * take every discountable line in full. Cheapest-in-cart offers take one unit. Next-item
     * offers take floor(count / N) per matching line. The item and category branches either
     * require every listed id and take the same unit count from each, or sum the matching lines
     * and cut them to whole sets in the common tail.
     */
    private fun basketItemsForOffer(
        specialOffer: SpecialOffer,
        basketItems: List<CartItem>,
    ): List<CartItem> {
        val withoutFreeItems = basketItems.filterNot { cartItem -> cartItem.isFreeItem }

        // An empty list or a list of only gifts covers nothing for any type.
        if (withoutFreeItems.isEmpty()) {
            return mutableListOf()
        }

        if (specialOffer.type == SpecialOfferType.FIXED_DISCOUNT_ON_ALL_ORDER ||
            specialOffer.type == SpecialOfferType.PERCENT_DISCOUNT_ON_ALL_ORDER
        ) {
            // These are the original lines, not clones, so later code must not change their
            // counts.
            return withoutFreeItems.filter { cartItem -> cartItem.cartSettings.discount }
        }

        // Cheapest-in-cart offers take just one unit: the cheapest among the discountable items.
        if (specialOffer.type == SpecialOfferType.FIXED_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_IN_CART ||
            specialOffer.type == SpecialOfferType.PERCENT_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_IN_CART
        ) {

            val cartItem = withoutFreeItems
                .filter { cartItem -> cartItem.cartSettings.discount }
                .minByOrNull { cartItem -> cartItem.chosenParameter.cost }
            //сокращаем до возможного кол-во

            return itemListForMaxCount(listOfNotNull(cartItem), 1)
        }

        val itemsForOffer = mutableListOf<CartItem>()
        // Starts at Int.MAX_VALUE when each listed id must be present, because it is then narrowed
        // by min(). It starts at 0 when matching units are summed.
        var countItemsForCondition =
            if (specialOffer.oneItemFromConditions) {
                Int.MAX_VALUE
            } else {
                0
            }

        // Discount offers consider only discountable lines, while gift offers count every line.
        val addedCheckerDiscount = specialOffer.isDiscount

        // Without ids or a type, nothing is covered.
        val ids = specialOffer.offerIds ?: return mutableListOf()

        val offerItemType =
            specialOffer.type ?: return mutableListOf()

        when (offerItemType) {
            SpecialOfferType.PERCENT_DISCOUNT_ON_NEXT_ITEM, SpecialOfferType.FIXED_DISCOUNT_ON_NEXT_ITEM -> {
                val offerIds = ids.items
                if (offerIds.isNullOrEmpty()) {
                    return mutableListOf()
                }
                // N is the number of bought units that earn one discounted unit.
                val countForItem = specialOffer.countItemsForCondition

                for (itemId in offerIds) {
                    for (cartItem in withoutFreeItems) {
                        if (cartItem.parameterId == itemId) {
                            if (!addedCheckerDiscount || cartItem.cartSettings.discount) {
                                val cartItemCount = cartItem.count

                                // For example, with N = 2, a line of 5 yields a clone counting
                                // floor(5 / 2) = 2 discounted units. A line of 1 is skipped.
                                if (cartItemCount >= countForItem) {
                                    val forCount =
                                        floor(cartItemCount.toDouble() / countForItem).toInt()

                                    val item = cartItem.clone()
                                    item.count = forCount
                                    itemsForOffer.add(item)
                                }
                            }
                        }
                    }
                }

                //только для скидки на какую то одну категорию или товар
                if (specialOffer.useOnlyOneTime && specialOffer.isPercentDiscountType) {
                    // A once-per-order percent offer keeps just one unit, taken from the lowest
                    // parameterId.
                    return itemListForMaxCount(itemsForOffer, 1)
                }

                return itemsForOffer
            }

            SpecialOfferType.PERCENT_DISCOUNT_ON_NEXT_ITEM_FROM_CATEGORIES, SpecialOfferType.FIXED_DISCOUNT_ON_NEXT_ITEM_FROM_CATEGORIES -> {

                // Same counting as the item branch, matched by category instead of parameter.
                val offerIds = ids.categories ?: return mutableListOf()
                if (offerIds.isEmpty()) {
                    return mutableListOf()
                }
                val countForItem = specialOffer.countItemsForCondition

                for (categoryId in offerIds) {
                    for (cartItem in withoutFreeItems) {
                        if (cartItem.categoryId == categoryId) {
                            if (!addedCheckerDiscount || cartItem.cartSettings.discount) {
                                val cartItemCount = cartItem.count

                                if (cartItemCount >= countForItem) {
                                    val forCount =
                                        floor(cartItemCount.toDouble() / countForItem).toInt()

                                    val item = cartItem.clone()
                                    item.count = forCount
                                    itemsForOffer.add(item)
                                }
                            }
                        }
                    }
                }

                //только для скидки на какую то одну категорию или товар
                if (specialOffer.useOnlyOneTime && specialOffer.isPercentDiscountType) {
                    // Same one-unit cap as for items.
                    return itemListForMaxCount(itemsForOffer, 1)
                }

                return itemsForOffer
            }
            else -> {}
        }

        // Item-list offers, for both gifts and discounts. They fall through to the common tail
        // unless oneItemFromConditions applies.
        if (offerItemType == SpecialOfferType.FREE_ITEM_TO_CHOOSE_IF_BUY_ITEMS ||
            offerItemType == SpecialOfferType.FIXED_DISCOUNT_ON_ITEMS ||
            offerItemType == SpecialOfferType.PERCENT_DISCOUNT_ON_ITEMS ||
            offerItemType == SpecialOfferType.FIXED_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_FROM_ITEMS ||
            offerItemType == SpecialOfferType.PERCENT_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_FROM_ITEMS
        ) {
            val offerIds = ids.items
            if (offerIds == null || offerIds.isEmpty()) {
                return mutableListOf()
            }

            // Every listed id must be in the basket with at least N units. The smallest count
            // across ids, rounded down to whole sets, is taken from each id. For example, with N =
            // 2, A×5 and B×3 give min 3, so 2 units, and the result is A×2 plus B×2.
            if (specialOffer.oneItemFromConditions) {
                val itemsForConditions = mutableListOf<CartItem>()
                //сколько товаров мы понадобится
                offerIds.forEach { oneItemFromConditionItemId ->
                    //каждый элемент из conditions должен быть

                    val basketItemsForCondition =
                        basketItemsForId(withoutFreeItems, addedCheckerDiscount, oneItemFromConditionItemId)

                    if (basketItemsForCondition.isEmpty()) {
                        return mutableListOf()
                    }
                    val count = basketItemsForCondition.sumOf { cartItem -> cartItem.count }
                    if (count >= specialOffer.countItemsForCondition) {
                        // Cutting to the full count returns clones of every line, so the second
                        // pass trims copies rather than basket lines.
                        itemsForConditions.addAll(itemListForMaxCount(basketItemsForCondition, count))
                        countItemsForCondition = min(countItemsForCondition, count)
                    } else {
                        return mutableListOf()
                    }
                }

                //получаем множитель для кол-во
                if (countItemsForCondition < 0) {
                    //т.к. нет единой цепи из N
                    return mutableListOf()
                }

                //для любого из
                var forActionCountToEnd =
                    (floor(countItemsForCondition.toDouble() / specialOffer.countItemsForCondition) * specialOffer.countItemsForCondition).roundToInt()

                //для акций на проценты, когда ограничение в один раз за заказ
                //если одинаковые товары и ограничение на единоразке
                if (specialOffer.isPercentDiscountType && specialOffer.useOnlyOneTime && forActionCountToEnd > specialOffer
                        .countItemsForCondition
                ) {
                    //только N, независимо от кол-во  если есть разные
                    forActionCountToEnd = specialOffer.countItemsForCondition
                }

                // Each id's cloned lines are cut to the same unit total, in parameterId order.
                offerIds.forEach { oneItemFromConditionItemId ->
                    //каждый из conditions
                    val basketItemsForCondition = basketItemsForId(itemsForConditions, addedCheckerDiscount, oneItemFromConditionItemId)

                    if (basketItemsForCondition.isNotEmpty()) {
                        val limitItemListForMaxCount =
                            itemListForMaxCount(basketItemsForCondition, forActionCountToEnd)
                        itemsForOffer.addAll(limitItemListForMaxCount)
                    }
                }
                return itemsForOffer
            } else {
                // Matching lines are added whole, and their units are summed for the set
                // calculation in the tail.
                offerIds.forEach { offerId ->
                    val basketItemsForId = basketItemsForId(withoutFreeItems, addedCheckerDiscount, offerId)
                    if (basketItemsForId.isNotEmpty()) {
                        val count = basketItemsForId.sumOf { cartItem -> cartItem.count }
                        itemsForOffer.addAll(basketItemsForId)
                        countItemsForCondition += count
                    }
                }
            }
        }

        if (offerItemType == SpecialOfferType.FREE_ITEM_TO_CHOOSE_IF_BUY_ITEMS_FROM_CATEGORIES ||
            offerItemType == SpecialOfferType.FIXED_DISCOUNT_ON_ITEMS_FROM_CATEGORIES ||
            offerItemType == SpecialOfferType.PERCENT_DISCOUNT_ON_ITEMS_FROM_CATEGORIES ||
            offerItemType == SpecialOfferType.FIXED_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_FROM_CATEGORIES ||
            offerItemType == SpecialOfferType.PERCENT_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_FROM_CATEGORIES
        ) {
            // Category-list offers mirror the item branch, grouping lines by categoryId.
            val offerIds = ids.categories
            if (offerIds == null || offerIds.isEmpty()) {
                return mutableListOf()
            }

            // Lines are filtered for discountability before grouping, so a category with only
            // non-discountable lines fails a discount offer.
            if (specialOffer.oneItemFromConditions) {
                val categoryItemsMap = withoutFreeItems
                    .sortedBy { cartItem -> cartItem.categoryId }
                    .filter { cartItem ->
                        if (addedCheckerDiscount) cartItem.cartSettings.discount else true
                    }.groupBy { cartItem -> cartItem.categoryId }

                //сколько товаров мы понадобится
                offerIds.forEach { oneItemFromConditionCategoryId ->
                    //каждый элемент из conditions должен быть
                    val categoryItem = categoryItemsMap[oneItemFromConditionCategoryId]
                    if (categoryItem.isNullOrEmpty()) {
                        return mutableListOf()
                    }

                    val conditionCurrentItems = if (!addedCheckerDiscount) {
                        categoryItem
                    } else {
                        categoryItem.filter { cartItem -> cartItem.cartSettings.discount }
                    }

                    val count = conditionCurrentItems.sumOf { cartItem -> cartItem.count }
                    // A category present with no units means the offer cannot apply.
                    if (count <= 0) {
                        return mutableListOf()
                    }

                    countItemsForCondition = min(countItemsForCondition, count)
                }

                //получаем множитель для кол-во
                var forActionCountToEnd =
                    (floor(countItemsForCondition.toDouble() / specialOffer.countItemsForCondition) * specialOffer.countItemsForCondition).roundToInt()

                //для акций на проценты, когда ограничение в один раз за заказ
                //если одинаковые товары и ограничение на единоразке
                if (specialOffer.isPercentDiscountType && specialOffer.useOnlyOneTime && forActionCountToEnd > specialOffer
                        .countItemsForCondition
                ) {
                    //только N, независимо от кол-во  если есть разные
                    forActionCountToEnd = specialOffer.countItemsForCondition
                }

                // The grouped lines are the basket's own objects, but itemListForMaxCount returns
                // clones, so basket counts stay unchanged.
                offerIds.forEach { oneItemFromConditionCategoryId ->
                    //получаем категорию
                    val categoryItem = categoryItemsMap[oneItemFromConditionCategoryId]
                    if (categoryItem.isNullOrEmpty()) {
                        return mutableListOf()
                    }

                    //обрезаем
                    itemsForOffer.addAll(itemListForMaxCount(categoryItem, forActionCountToEnd))
                }
                return itemsForOffer
            } else {
                // Any discountable line whose category is listed counts toward the sets.
                withoutFreeItems.forEach { basketItem ->
                    if (addedCheckerDiscount && !basketItem.cartSettings.discount) {
                        return@forEach
                    }
                    if (offerIds.any { categoryId -> categoryId == basketItem.categoryId }) {
                        itemsForOffer.add(basketItem)
                        countItemsForCondition += basketItem.count
                    }
                }
            }
        }

        // Types handled by none of the branches above end here with 0 units, or with empty items
        // at the later check, and so cover nothing.
        if (countItemsForCondition <= 0) {
            return mutableListOf()
        }

        // Number of complete sets. For example, 7 units with N = 3 gives floor(7 / 3) = 2 sets.
        var forActionCount =
            floor(countItemsForCondition.toDouble() / specialOffer.countItemsForCondition).roundToInt()

        // Non-cheapest types convert sets back into units (2 sets × 3 = 6 covered units). Cheapest
        // types keep one unit per set.
        if (!specialOffer.isMinPriceItemType) {
            forActionCount *= specialOffer.countItemsForCondition
        }

        if (forActionCount <= 0) {
            return mutableListOf()
        }
        // Once-per-order limits: percent item offers are capped at N units, percent next-item
        // offers at 1, and cheapest-item offers at a single unit.
        val forActionCountToEnd = if (specialOffer.useOnlyOneTime) {

            if (specialOffer.isPercentDiscountType) {
                //скидка одна на любую порцию, но с ограничением на один товар
                if (specialOffer.isNextItemType) {
                    forActionCount = 1
                }

                //для акций на проценты, когда ограничение в один раз за заказ
                //если одинаковые товары и ограничение на единоразке
                if (specialOffer.isOnItemsType) {
                    //только N, независимо от кол-во  если есть разные
                    if (forActionCount > specialOffer.countItemsForCondition) {
                        forActionCount = specialOffer.countItemsForCondition
                    }
                }
            }

            if (specialOffer.isMinPriceItemType && forActionCount > 0) {
                forActionCount = 1
            }
            forActionCount
        } else {
            forActionCount
        }

        // The final cut keeps units in parameterId order, not price order, and the last included
        // line may be shortened.
        if (itemsForOffer.isEmpty()) {
            return mutableListOf()
        }

        //обрезаем по максимальному количеству
        return itemListForMaxCount(itemsForOffer, forActionCountToEnd)
    }

    /**
     * Passes automatically for offers that are not category-based or list no categories. Otherwise
     * the offer must apply at least once to the current basket.
     */
    private fun isCategoriesInBasket(specialOffer: SpecialOffer): Boolean {
        if (!specialOffer.fromCategories()) {
            return true
        }
        if ((specialOffer.offerIds?.categories?.size ?: 0) <= 0) {
            return true
        }
        return maxApplyForOffer(specialOffer, basket.items) > 0
    }

    private fun isDateWork(specialOffer: SpecialOffer, calendar: Calendar): Boolean {
        return specialOffer.isDateWork(calendar)
    }

    private fun isDayWork(calendar: Calendar, specialOffer: SpecialOffer): Boolean {
        return specialOffer.isDayWork(calendar)
    }

    /**
     * Mirror of the category check: item offers listing at least one id must apply at least once.
     */
    private fun isItemsInBasket(specialOffer: SpecialOffer): Boolean {
        if (specialOffer.fromCategories()) {
            return true
        }
        if ((specialOffer.offerIds?.items?.size ?: 0) <= 0) {
            return true
        }
        return maxApplyForOffer(specialOffer, basket.items) > 0

    }

    /**
     * Decides whether an offer may show a discounted price on menu items. Only percent offers on
     * the item itself qualify: no next-item or cheapest types, no condition lists, at most one
     * required unit, not once-per-order, automatic or a promo whose code is in the basket. With
     * check=true, the current conditions except the item checks must also pass.
     */
    private fun isSpecialOfferWorkForMenuForOldCost(
        specialOffer: SpecialOffer,
        check: Boolean,
    ): Boolean {
        //только процент со скидкой и не на следующую единицу товара
        if (!specialOffer.isPercentDiscountType ||
            specialOffer.isNextItemType ||
            specialOffer.isMinPriceItemType
        ) {
            return false
        }

        if (!specialOffer.automaticOldCostForItems) {
            return false
        }

        //если не авто акция и не промо
        if (!specialOffer.isAutomatic && !specialOffer.isPromo) {
            return false
        }

        if (specialOffer.isPromo && !basket.havePromoCode(specialOffer.promoCode)) {
            return false
        }

        val conditionItems = specialOffer.ids?.condition?.items?.size ?: 0
        if (conditionItems > 0) {
            return false
        }

        val conditionCategories = specialOffer.ids?.condition?.categories?.size ?: 0
        if (conditionCategories > 0) {
            return false
        }

        if (specialOffer.countItemsForCondition > 1) {
            return false
        }
        if (specialOffer.oneItemFromConditions) {
            return false
        }

        if (specialOffer.useOnlyOneTime) {
            return false
        }

        if (!check) {
            return true
        }

        return isSpecialOfferWork(specialOffer, true) == null
    }

    /**
     * Inclusive range check with defaults of 0 and Double.MAX_VALUE. For example, fromSum 500 and
     * a total of exactly 500 passes. With both flags set, only the condition lines are summed at
     * old cost. Otherwise every basket line is summed, with old cost used when
     * automaticOldCostForItems is set.
     */
    private fun isSumEnough(specialOffer: SpecialOffer): Boolean {
        val fromSum = specialOffer.fromSum ?: 0.0
        val toSum = specialOffer.toSum ?: Double.MAX_VALUE

        var totalCost = 0.0

        if (specialOffer.fromToSumsItemsFromConditions && specialOffer.isTypeSumForConditions) {
            totalCost = getSumForItemsFromConditions(specialOffer)
        } else {
            val automaticOldCostForItems = specialOffer.automaticOldCostForItems
            basket.items.forEach { cartItem ->
                totalCost += SumManager.getMenuPrice(cartItem, oldCostWithDiscount = automaticOldCostForItems)
            }
        }

        return fromSum <= totalCost && totalCost <= toSum
    }

    private fun isTimeWork(calendar: Calendar, specialOffer: SpecialOffer): Boolean {
        return specialOffer.isTimeWork(calendar)
    }

    /**
     * Clones lines in parameterId order until maxCountLimit units are reached, shortening the line
     * that crosses the limit. For example, a limit of 3 over [A×2, B×2] gives A×2 and B×1 (4 − 3 =
     * 1 excess removed). A limit of 0 or less returns an empty list. Untrimmed lines are returned
     * as clones too.
     */
    private fun itemListForMaxCount(
        basketItems: List<CartItem>,
        maxCountLimit: Int,
    ): MutableList<CartItem> {
        if (basketItems.isEmpty()) {
            return mutableListOf()
        }

        //максимум
        val offerForCount = maxCountLimit

        val result = mutableListOf<CartItem>()
        val setByDate = basketItems
            .sortedBy { cartItem -> cartItem.parameterId }
        var countItemsInList = 0
        for (cartItem in setByDate) {
            // Stops before adding a line once the limit is met, so lines after the limit are
            // dropped entirely rather than kept with count 0.
            if (countItemsInList >= offerForCount) {
                break
            }
            countItemsInList += cartItem.count

            val item = cartItem.clone()
            //если первый товар больше = вырезаем, остальные не тронуты
            if (countItemsInList > offerForCount) {
                //на сколько лишнее
                val equalsToCount = countItemsInList - offerForCount
                //вырезаем, остальное не трогаем
                val currentCount = item.count

                val currentCountCondition = currentCount - equalsToCount
                //для условия
                item.count = currentCountCondition
            }
            result.add(item)
        }
        return result
    }

    /**
     * Parts already carry their own leading line breaks, so a single space is enough to join them.
     */
    private fun getMessageForMessages(messages: MutableList<String>): String {
        return messages
            .joinToString(" ") { it }
    }

    /**
     * Lists the offer's category names in the template chosen by oneItemFromConditions. The
     * unit-count note is added after ". " only when N > 1. Without category names, the
     * promo-not-found text is used.
     */
    private fun getOfferCategoriesInBasketMessage(specialOffer: SpecialOffer): String {
        val itemsInBasketMessage = if (specialOffer.oneItemFromConditions) {
            getString(R.string.error_special_offer_categories_basket)
        } else {
            getString(R.string.error_special_offer_categories_basket_one_item)
        }

        val conditionCategories = specialOffer.offerIds?.categoriesFood

        if (conditionCategories.isNullOrEmpty()) {
            return getString(R.string.error_special_offer_promo_not_found)
        }

        val messages = arrayListOf<String>()
        val basketItemsFromCondition = conditionCategories.joinToString(", ") { it.name ?: "" }
        messages.add(itemsInBasketMessage.format(basketItemsFromCondition))

        if (specialOffer.countItemsForCondition > 1) {
            messages.add(messageOfferCondition(specialOffer))
        } else {
            return messages[0]
        }
        return messages.joinToString(". ")
    }

    /**
     * A start date in the future gives the "available from" text with that date. Any other date
     * failure, including expiry, gives the generic date text.
     */
    private fun getOfferDateMessage(specialOffer: SpecialOffer): String {
        val dateAvailable = specialOffer.dateAvailable
        val now = NorneNoCalendar.getInstance().time
        if (dateAvailable != null && dateAvailable.time > now.time) {
            return getString(R.string.error_special_offer_date_from).format(
                DateMapper.getFormattedDate(dateAvailable)
            )
        } else {
            return getString(R.string.error_special_offer_date)
        }
    }

    /**
     * Turns the offer's day strings into short weekday names in the device locale, joined with
     * commas. One calendar instance is moved to each day in turn and formatted at once.
     * Non-numeric entries are skipped. Null is returned when no day remains, so callers can leave
     * the term out.
     */
    private fun getOfferDayWorkMessage(specialOffer: SpecialOffer, isError: Boolean = true): String? {
        val daysOfWeek = specialOffer.daysOfWeek
        if (daysOfWeek == null || daysOfWeek.days.isEmpty()) {
            return null
        }

        val message = if (isError) {
            getString(R.string.error_special_offer_day)
        } else {
            getString(R.string.info_special_offer_day)
        }

        val now = NorneNoCalendar.getInstance()
        val format = SimpleDateFormat("EEE", Locale.getDefault())

        val days = daysOfWeek.days
            .map { day ->
                day.toIntOrNull()?.let {
                    DateUtils.setDayToCalendar(now, it)
                    format.format(now.time)
                }
            }
            .filterNotNull()

        return if (days.isNotEmpty()) {
            message.format(days.joinToString(", "))
        } else {
            null
        }
    }

    /**
     * Item counterpart of the category message, naming the offer's items.
     */
    private fun getOfferItemsInBasketMessage(specialOffer: SpecialOffer): String {
        val itemsInBasketMessage = if (specialOffer.oneItemFromConditions) {
            getString(R.string.error_special_offer_items_basket)
        } else {
            getString(R.string.error_special_offer_items_basket_have_one)
        }
        val conditionItems = specialOffer.offerIds?.itemsCart
        if (conditionItems.isNullOrEmpty()) {
            return getString(R.string.error_special_offer_promo_not_found)
        }

        val messages = arrayListOf<String>()
        val basketItemsFromCondition = conditionItems.joinToString(", ") { it.name ?: "" }
        messages.add(itemsInBasketMessage.format(basketItemsFromCondition))

        if (specialOffer.countItemsForCondition > 1) {
            messages.add(messageOfferCondition(specialOffer))
        } else {
            return messages[0]
        }
        return messages.joinToString(". ")
    }

    /**
     * Null when neither bound is positive. Otherwise it fills the template with a "from" part, a
     * "to" part, or both separated by a space. For example, only fromSum 500 gives the formatted
     * "from" text alone.
     */
    private fun getOfferSumMessage(
        specialOffer: SpecialOffer,
        isError: Boolean = true,
    ): String? {
        if ((specialOffer.fromSum == null || specialOffer.fromSum <= 0.0) &&
            (specialOffer.toSum == null || specialOffer.toSum <= 0.0)
        ) {
            return null
        }

        val message = if (isError) {
            getString(R.string.error_special_offer_sum)
        } else {
            getString(R.string.info_special_offer_sum)
        }

        var messageFrom = ""
        var messageTo = ""
        if (specialOffer.fromSum !== null && specialOffer.fromSum > 0.0) {
            messageFrom = getString(R.string.general_from)
                .format(formatPrice(specialOffer.fromSum))
        }
        if (specialOffer.toSum !== null && specialOffer.toSum > 0.0) {
            if (messageFrom.isNotEmpty()) {
                messageFrom += " "
            }
            messageTo = getString(R.string.general_to)
                .format(formatPrice(specialOffer.toSum))
        }

        return message.format("$messageFrom$messageTo")
    }

    /**
     * Sums non-free lines at old cost. A line must be in the listed categories and in the listed
     * items. A null or empty list does not filter.
     */
    private fun getSumForItemsFromConditions(specialOffer: SpecialOffer): Double {
        val categoriesIds = specialOffer.offerIds?.categories
        val itemsIds = specialOffer.offerIds?.items
        var currentSum = 0.0

        basket.items

            .filterNot { cartItem -> cartItem.isFreeItem }
            .forEach { cartItem ->

                if (!categoriesIds.isNullOrEmpty() && categoriesIds.none { categoryId -> categoryId == cartItem.categoryId }) {
                    return@forEach
                }

                if (!itemsIds.isNullOrEmpty() && itemsIds.none { itemId -> itemId == cartItem.parameterId }) {
                    return@forEach
                }
                currentSum += SumManager.getMenuPrice(cartItem, oldCostWithDiscount = true)
            }
        return currentSum
    }

    /**
     * Returns how many times the offer applies to the given lines. Gifts for a sum apply
     * floor(total / multipleSum) times, or once without a multiple; for example, a total of 2500
     * with multipleSum 1000 applies twice. Whole-order and cheapest-in-cart offers apply once. The
     * others count covered units, divide by the number of listed ids when each id is required,
     * then by N where needed, round down, and are capped at 1 for once-per-order offers.
     */
    private fun maxApplyForOffer(specialOffer: SpecialOffer, basketItems: List<CartItem>): Int {
        if (specialOffer.type == SpecialOfferType.FREE_ITEM_TO_CHOOSE) {
            val multipleSum = specialOffer.multipleSum ?: 0f
            if (multipleSum > 0f) {
                val maxApply = SumManager.getTotalPrice(basket, 0.0) / multipleSum
                return floor(maxApply).toInt()
            }
            return 1
        }
        if (specialOffer.type == SpecialOfferType.FIXED_DISCOUNT_ON_ALL_ORDER ||
            specialOffer.type == SpecialOfferType.PERCENT_DISCOUNT_ON_ALL_ORDER ||
            specialOffer.type == SpecialOfferType.FIXED_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_IN_CART ||
            specialOffer.type == SpecialOfferType.PERCENT_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_IN_CART
        ) {
            return 1
        }

        // basketItemsForOffer drops gifts itself, so this filter has no further effect on its
        // input.
        val withoutFreeItems = basketItems.filterNot { cartItem -> cartItem.isFreeItem }
        val filteredItems = basketItemsForOffer(specialOffer, withoutFreeItems)
        if (filteredItems.isEmpty()) {
            return 0
        }

        val offerIds = specialOffer.offerIds ?: return 0
        var itemsCount = 0.0
        var linkCount = 0
        when (specialOffer.type) {
            // Only when each listed id is required does linkCount divide the covered units back to
            // a per-id count.
            SpecialOfferType.FREE_ITEM_TO_CHOOSE_IF_BUY_ITEMS -> { //само блюдо
                if (specialOffer.oneItemFromConditions) {
                    linkCount = offerIds.items?.size ?: 0
                }
            }

            SpecialOfferType.FIXED_DISCOUNT_ON_ITEMS -> { //само блюдо
                if (specialOffer.oneItemFromConditions) {
                    linkCount = offerIds.items?.size ?: 0
                }
            }

            SpecialOfferType.PERCENT_DISCOUNT_ON_ITEMS -> { //само блюдо
                if (specialOffer.oneItemFromConditions) {
                    linkCount = offerIds.items?.size ?: 0
                }
            }

            SpecialOfferType.FIXED_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_FROM_ITEMS -> { //само блюдо
                if (specialOffer.oneItemFromConditions) {
                    linkCount = offerIds.items?.size ?: 0
                }
            }
            SpecialOfferType.PERCENT_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_FROM_ITEMS -> { //само блюдо
                if (specialOffer.oneItemFromConditions) {
                    linkCount = offerIds.items?.size ?: 0
                }
            }
            SpecialOfferType.FREE_ITEM_TO_CHOOSE_IF_BUY_ITEMS_FROM_CATEGORIES -> { //сколько мы покупаем категорий
                if (specialOffer.oneItemFromConditions) {
                    linkCount = offerIds.categories?.size ?: 0
                }
            }

            SpecialOfferType.FIXED_DISCOUNT_ON_ITEMS_FROM_CATEGORIES -> { //сколько мы покупаем категорий
                if (specialOffer.oneItemFromConditions) {
                    linkCount = offerIds.categories?.size ?: 0
                }
            }

            SpecialOfferType.PERCENT_DISCOUNT_ON_ITEMS_FROM_CATEGORIES -> { //сколько мы покупаем категорий
                if (specialOffer.oneItemFromConditions) {
                    linkCount = offerIds.categories?.size ?: 0
                }
            }

            SpecialOfferType.FIXED_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_FROM_CATEGORIES -> { //сколько мы покупаем категорий
                if (specialOffer.oneItemFromConditions) {
                    linkCount = offerIds.categories?.size ?: 0
                }
            }
            SpecialOfferType.PERCENT_DISCOUNT_ON_ITEM_WITH_MINIMUM_COST_FROM_CATEGORIES -> { //сколько мы покупаем категорий
                if (specialOffer.oneItemFromConditions) {
                    linkCount = offerIds.categories?.size ?: 0
                }
            }

            else -> {}
        }

        // Worked example: percent on items with ids [A, B], each required, N = 2, A×5 and B×3.
        // Coverage gives A×2 + B×2 = 4 units, 4 / 2 ids = 2, and 2 / N = 1 apply.
        filteredItems.forEach { cartItem -> itemsCount += cartItem.count }

        //только для условий
        if (linkCount > 0) {
            itemsCount /= linkCount
        }

        // Cheapest-item offers without the each-id rule already hold one unit per set, so their
        // units are not divided by N.
        val groupForOnePrice =
            specialOffer.isMinPriceItemType && !specialOffer.oneItemFromConditions

        itemsCount = if (specialOffer.isNextItemType || groupForOnePrice) {
            itemsCount
        } else {
            itemsCount / specialOffer.countItemsForCondition
        }

        // Without the each-id rule: A×7 with N = 3 is covered as 6 units, and 6 / 3 = 2 applies.
        itemsCount = floor(itemsCount)
        var foodAppliesCount = itemsCount.toInt()

        if (foodAppliesCount > 1 && specialOffer.useOnlyOneTime) {
            foodAppliesCount = 1
        }
        return foodAppliesCount
    }

    /**
     * Same unit-count note as the one built inside getOfferInfoMessage, used by the item and
     * category error texts.
     */
    private fun messageOfferCondition(specialOffer: SpecialOffer): String {
        return if (specialOffer.oneItemFromConditions) {
            getString(if (specialOffer.fromCategories()) R.string.info_special_offer_one_from_condition_from_categories else R.string.info_special_offer_one_from_condition)
                .format(specialOffer.countItemsForCondition.toString())
        } else {
            val conditionItemCountMessage = getPluralString(
                R.string.plurals_product_count_zero,
                specialOffer.countItemsForCondition,
                specialOffer.countItemsForCondition
            )
            getString(R.string.info_special_offer_not_one_from_condition)
                .format(conditionItemCountMessage)
        }
    }

    /** Puts the gifts picked in the free-items dialog into the basket (its "SelectButton"). */
    fun addFreeItems(items: List<CartItem>) {
        // Each item is passed to the basket as given, in list order.
        items.forEach { cartItem -> basket.addItem(cartItem) }
    }

    /**
     * Opens the gift picker. It limits selection to the offer's maximum minus the gift units
     * already in the basket for this offer, for example a maximum of 4 with 1 taken leaves 3. The
     * select button stays disabled until something is chosen. The lambdas read dialog, which is
     * assigned only when showBottomDialog returns, so they rely on not firing before that.
     * "SelectButton" must match the id given to ShowFreeItemsToChooseAction.
     */
    private fun showFreeItemsToChoose(
        activity: BaseActivity,
        freeItems: List<CartItem>,
        specialOffer: SpecialOffer,
    ) {
        lateinit var dialog: BottomDialog

        val view =
            SpecialOfferFreeItemsView(activity)
        view.setItems(freeItems)
        val currentForAction =
            basket.items
                .filter { cartItem -> cartItem.offerId == specialOffer.id && cartItem.isFreeItem }
                .sumOf { cartItem -> cartItem.count }
        view.maxItems = getBasketMaxHaveFreeItems(specialOffer) - currentForAction

        view.changeListener = {
            dialog.changeButtonEnabled("SelectButton", view.getSelectedItems().isNotEmpty())
        }

        dialog = activity.showBottomDialog(view, ShowFreeItemsToChooseAction("SelectButton", view, this))

        // The button starts disabled when the dialog appears, because nothing is selected yet.
        dialog.setOnShowListener {
            dialog.changeButtonEnabled("SelectButton", false)
        }

        // A gift with modifiers is configured on the modifiers screen, which puts it in the basket.
        view.clickListener = { cartItem: CartItem ->
            dialog.dismiss()
            ResourceUtils.getNavigator().navigateTo(ScreenFactory.cartItemScreen(cartItem), false)
        }
    }

    companion object {

        /**
         * Describes a basket line's discount record from its own stored fields.
         */
        fun getOfferDescription(offer: CartSpecialOffer, itemCount: Int): String? {
            return getOfferDescription(
                name = offer.name,
                amount = offer.discountAmount,
                count = offer.forCount,
                isFixed = offer.type == CartSpecialOfferType.DISCOUNT_FIXED,
                itemCount = itemCount,
            )
        }

        /**
         * Describes a discount from order history. Non-discount types give null. A count that does
         * not parse as an integer falls back to 1 in the shared formatter.
         */
        fun getOfferDescription(offer: HistorySpecialOffer, itemCount: Int): String? {
            val discount = SpecialOfferTypeParser.isDiscount(offer.type)
            if (!discount) {
                return null
            }

            return getOfferDescription(
                name = offer.name,
                amount = offer.discount?.amount,
                count = offer.discount?.count?.toIntOrNull(),
                isFixed = offer.discount?.type == HistoryDiscountType.FIXED,
                itemCount = itemCount,
            )
        }

        /**
         * Returns the server copy of a cached offer, with setOnlineParameters applied from the
         * cached one, or null if the server no longer matches. It rejects a missing id, lost
         * reuse, a changed promo code, newly required authorization for an unregistered user, a
         * newly required first purchase, a start date still in the future, an expiry already
         * passed, and any change of delivery method, days, time period, type or birthday flag.
         */
        fun validateOffer(
            offer: SpecialOffer,
            serverOffers: List<SpecialOffer>,
        ): SpecialOffer? {
            val serverOffer = serverOffers.firstOrNull { serverOffer ->
                serverOffer.id == offer.id
            } ?: return null

            //если присланное условие наличие бесконечной акции
            // и на сервере акция исчерпана
            if (offer.reuse && !serverOffer.reuse) {
                return null
            }

            if (offer.promoCode != serverOffer.promoCode) {
                return null
            }

            if (!offer.authorizedUsersEnabled &&
                serverOffer.authorizedUsersEnabled &&
                !UserPref.isUserRegistered()
            ) {
                return null
            }

            if (!offer.firstPurchaseEnabled &&
                serverOffer.firstPurchaseEnabled
            ) {
                return null
            }

            // The elvis operator binds tighter than the comparison, so a missing date counts as 0
            // and never blocks.
            if (serverOffer.dateAvailable != null &&
                serverOffer.dateAvailable?.time ?: 0L > System.currentTimeMillis()
            ) {
                return null
            }

            if (serverOffer.dateExpiration != null &&
                serverOffer.dateExpiration?.time ?: Long.MAX_VALUE < System.currentTimeMillis()
            ) {
                return null
            }

            if (offer.deliveryMethod != serverOffer.deliveryMethod) {
                return null
            }

            // Days and time periods are compared with !=, that is, with their equals.
            if (offer.daysOfWeek != serverOffer.daysOfWeek) {
                return null
            }

            if (offer.timePeriod != serverOffer.timePeriod) {
                return null
            }

            if (offer.type != serverOffer.type) {
                return null
            }

            if (offer.useOnlyBirthday != serverOffer.useOnlyBirthday) {
                return null
            }

            serverOffer.setOnlineParameters(offer)
            return serverOffer
        }

        /**
         * True when at least one cached offer fails validateOffer against the new branch data. It
         * is false when either list is null or empty. setOnlineParameters is still called on every
         * matching server offer, although only the flag is returned.
         */
        fun validateSpecialOffersCache(branchData: BranchDataResponse): Boolean {

            var serverSpecialOfferDeleted = false
            val branchDataSpecialOffers = BranchDataCache.branchData?.specialOffers
            val serverSpecialOffers = branchData.specialOffers

            if (!branchDataSpecialOffers.isNullOrEmpty() && !serverSpecialOffers.isNullOrEmpty()) {

                branchDataSpecialOffers.forEach { specialOffer ->
                    val offer = validateOffer(
                        offer = specialOffer,
                        serverOffers = serverSpecialOffers,
                    )
                    if (offer == null) {
                        serverSpecialOfferDeleted = true
                    }
                }
            }
            return serverSpecialOfferDeleted
        }

        /**
         * Formats a discount as a name line, then a line with the amount. A fixed amount is
         * multiplied by the unit count and rounded, for example 50 × 3 = 150; a percent is shown
         * with "%". A null count counts as 1. The pluralized count is appended in parentheses only
         * when the line holds more units than the discount covers, for example 5 units with 2
         * covered.
         */
        private fun getOfferDescription(
            name: String?,
            amount: Double?,
            count: Int?,
            isFixed: Boolean,
            itemCount: Int
        ): String {
            val newCount = count ?: 1
            val countStr = getPluralString(
                R.string.plurals_positions_zero,
                newCount,
                newCount,
            )

            val messages = StringBuilder()
            messages.append(
                "${getString(R.string.sale)}: ${name ?: ""}"
            )

            messages.append('\n')

            if (isFixed) {
                val sumValue = newCount * (amount ?: 0.0)

                messages.append(
                    "${getString(R.string.order_action_part_refund)}: ${
                        formatPrice(
                            roundPrice(sumValue)
                        )
                    }"
                )
            } else {
                messages.append(
                    "${getString(R.string.order_action_part_refund)}: ${amount?.formatPercent() ?: "0"}%"
                )
            }
            if (itemCount > newCount) {
                messages.append(" ($countStr)")
            }
            return messages.toString()
        }
    }
}
