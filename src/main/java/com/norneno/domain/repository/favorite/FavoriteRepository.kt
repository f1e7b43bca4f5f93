/*
 * Keeps favourite ids in memory as an insertion-ordered set and mirrors them to a single
 * comma-joined preference string. init must run first to load the saved ids. Each change is then
 * written back with an asynchronous apply.
 */
package com.norneno.domain.repository.favorite

import android.content.Context
import com.norneno.domain.di.scope.PerApplication
import javax.inject.Inject

/** Favourite food ids, kept in the app's SharedPreferences. */
@PerApplication
class FavoriteRepository @Inject constructor(context: Context) : IFavoriteRepository {
    private val prefs = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)
    private val favorites = LinkedHashSet<Int>()
    private var callback: (() -> Unit)? = null

    override fun init() {
        favorites.clear()
        // Pieces that are not integers are skipped.
        prefs.getString(KEY, "")!!.split(',').mapNotNullTo(favorites) { it.toIntOrNull() }
    }

    override fun setFavoritesCallback(callback: (() -> Unit)?) {
        this.callback = callback
    }

    /**
     * Returns whether the set changed and writes only then, so adding a duplicate stores nothing.
     */
    override fun addFavorite(foodId: Int) = favorites.add(foodId).also { if (it) save() }

    override fun deleteFavorite(foodId: Int) = favorites.remove(foodId).also { if (it) save() }

    override fun getFavorites() = favorites.toList()

    override fun isFavorite(foodId: Int) = foodId in favorites

    private fun save() {
        prefs.edit().putString(KEY, favorites.joinToString(",")).apply()
    }

    private companion object {
        const val KEY = "favorite_ids"
    }
}
