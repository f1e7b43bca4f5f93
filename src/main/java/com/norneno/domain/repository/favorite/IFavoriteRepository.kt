/*
 * Contract for favourite food ids; add and delete return a Boolean result.
 */
package com.norneno.domain.repository.favorite

interface IFavoriteRepository {
    fun init()
    fun setFavoritesCallback(callback: (() -> Unit)?)
    fun addFavorite(foodId: Int): Boolean
    fun deleteFavorite(foodId: Int): Boolean
    fun getFavorites(): List<Int>
    fun isFavorite(foodId: Int): Boolean
}
