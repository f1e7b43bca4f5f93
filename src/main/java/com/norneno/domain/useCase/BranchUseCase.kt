/*
 * Loads branch data through the controller, enriches the response in place and stores it in
 * BranchDataCache before the waiting screen hears of it. updateBranchData wraps the caller's
 * success and error handlers so that only the callback still registered under its key gets the
 * answer. A detach, or a newer request under the same key, silences an older one, yet prepare
 * still runs for every successful response. The companion's offer mapping resolves offer ids
 * against the same response's items and categories, and it can be called on its own.
 */
package com.norneno.domain.useCase

import com.norneno.data.dto.cart.CartItem
import com.norneno.data.dto.specialOffers.OfferIdSet
import com.norneno.data.dto.specialOffers.SpecialOffer
import com.norneno.data.pref.SettingsPref
import com.norneno.data.ws.response.BranchDataResponse
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.cache.BranchDataCache
import com.norneno.domain.command.GetBranchDataCommand
import com.norneno.domain.controller.IController
import com.norneno.domain.managers.menu.MapperModifiersInFood
import com.norneno.domain.managers.menu.ReformatFoodsInCategoriesManager
import com.norneno.domain.repository.favorite.IFavoriteRepository
import javax.inject.Inject

/**
 * Loads the branch data of the chosen location, prepares it (modifier groups on the foods, the
 * category tree with favourites, the offers' menu items) and keeps it in BranchDataCache. Answers
 * go to the screen that asked under its key unless it detached meanwhile.
 */
class BranchUseCase @Inject constructor(
    private val controller: IController,
    private val favoriteRepository: IFavoriteRepository
) {
    /**
     * Holds the last callback registered per screen key; an entry is removed on its first answer
     * or on detach, and a later request under the same key replaces it.
     */
    private val callbacks = HashMap<String, ErrorLoadCallback<BranchDataResponse>>()

    fun updateBranchData(callback: ErrorLoadCallback<BranchDataResponse>, key: String, loadCache: Boolean = true) {
        callbacks[key] = callback
        // The original handlers are captured before they are replaced, so the wrappers below call
        // them and not themselves.
        val onSuccess = callback.onSuccess
        val onError = callback.onError
        // Data is prepared and cached even when the screen has gone; only delivery depends on the
        // key still mapping to this very callback, compared by identity.
        callback.onSuccess = { data ->
            prepare(data)
            if (callbacks[key] === callback) {
                callbacks.remove(key)
                onSuccess?.invoke(data)
            }
        }
        callback.onError = { e ->
            if (callbacks[key] === callback) {
                callbacks.remove(key)
                onError?.invoke(e)
            }
        }
        // loadCache is passed on unchanged to the controller.
        controller.execute(GetBranchDataCommand(), callback, loadCache)
    }

    /**
     * A pending answer for this key is dropped, because the identity check in the wrappers no
     * longer matches.
     */
    fun detach(key: String) {
        callbacks.remove(key)
    }

    private fun prepare(data: BranchDataResponse) {
        val items = data.getItems().orEmpty()
        val modifiers = data.modifiers.orEmpty()
        val mapper = MapperModifiersInFood()
        val groups = mapper.getGroupModifier(modifiers)
        // Foods whose parameters already carry category modifiers are skipped, so a second prepare
        // on the same data does not map them again; a food without parameters counts as unmapped,
        // since all() on an empty list is true.
        items.forEach { food -> if (food.parameters.orEmpty().all { it.categoryModifiers.isEmpty() }) mapper.map(food, modifiers, groups) }
        // The category tree is built from the items after modifier mapping, with the favourites as
        // they are at this moment.
        data.menuFood = ReformatFoodsInCategoriesManager().run(items, data.categories.orEmpty(), favoriteRepository.getFavorites())
        mapSpecialOffersItems(data, data.specialOffers)
        // Regional settings are overwritten only when the response carries them.
        data.regionalSettings?.let { SettingsPref.regionalSettings = it }
        // The data is cached last, so readers of BranchDataCache only get it fully prepared.
        BranchDataCache.branchData = data
    }

    companion object {
        /** Resolves the offers' item and category ids to menu lines; the gifts of gift offers are free lines. */
        fun mapSpecialOffersItems(branchData: BranchDataResponse, offers: List<SpecialOffer>?) {
            // Condition ids become plain lines; action ids become free gift lines only when the
            // offer is a free-item type.
            offers?.forEach { offer ->
                fill(branchData, offer.ids?.condition, null)
                fill(branchData, offer.ids?.action, offer.takeIf { it.isFreeItemType })
            }
        }

        private fun fill(branchData: BranchDataResponse, set: OfferIdSet?, giftOffer: SpecialOffer?) {
            set ?: return
            val foods = branchData.getItems().orEmpty()
            // Each id is matched against the parameterIds of the foods in order; the first food
            // with such a parameter wins and ids with no match are dropped, so ids [5, 9] where
            // only 5 exists give one CartItem.
            set.itemsCart = set.items.orEmpty().mapNotNull { id ->
                foods.firstNotNullOfOrNull { food ->
                    food.parameters?.firstOrNull { it.parameterId == id }?.let { CartItem(food, it) }
                }?.apply {
                    if (giftOffer != null) {
                        isFreeItem = true
                        offerId = giftOffer.id
                    }
                }
            }
            // Categories keep the response's order, not the order of set.categories; a missing id
            // list gives an empty result.
            set.categoriesFood = branchData.categories.orEmpty().filter { it.id in set.categories.orEmpty() }
        }
    }
}
