/*
 * Supplies the app's dependencies from the Context given at construction. The cache manager, pay
 * use case, special offer manager and favorite repository are scoped to the component. Each
 * controller request gets a new NorneNoController wrapping a new NorneNoAsyncManager over the one
 * shared cache.
 */
package com.norneno.domain.di.module

import android.content.Context
import com.norneno.domain.controller.IController
import com.norneno.domain.background.NorneNoAsyncManager
import com.norneno.domain.background.cache.INorneNoCacheManager
import com.norneno.domain.background.cache.NorneNoCacheManager
import com.norneno.domain.controller.NorneNoController
import com.norneno.domain.di.scope.PerApplication
import com.norneno.domain.useCase.PayUseCase
import com.norneno.domain.repository.vacancy.VacancyRepository
import com.norneno.domain.repository.vacancy.IVacancyRepository
import com.norneno.domain.Basket
import com.norneno.domain.managers.SpecialOfferChecker
import com.norneno.domain.managers.SpecialOfferManager
import com.norneno.domain.repository.favorite.FavoriteRepository
import com.norneno.domain.repository.favorite.IFavoriteRepository
import dagger.Module
import dagger.Provides

@Module
class AppModule(private val context: Context) {

    /**
     * Unscoped, but always returns the same Context.
     */
    @Provides
    fun context(): Context = context

    @Provides
    @PerApplication
    fun cacheManager(): INorneNoCacheManager = NorneNoCacheManager(context)

    /** One controller a screen: detaching it drops only that screen's answers. */
    @Provides
    fun controller(cacheManager: INorneNoCacheManager): IController =
        NorneNoController(context, NorneNoAsyncManager(cacheManager))

    /**
     * Scoped, so the single PayUseCase keeps a controller of its own for the component's life, and
     * no screen's detach reaches it.
     */
    @Provides
    @PerApplication
    fun payUseCase(controller: IController): PayUseCase = PayUseCase(controller)

    /**
     * Binds the interface to the VacancyRepository that Dagger builds.
     */
    @Provides
    fun vacancyRepository(repository: VacancyRepository): IVacancyRepository = repository

    @Provides
    @PerApplication
    fun specialOfferManager(basket: Basket, checker: SpecialOfferChecker) =
        SpecialOfferManager(context, basket, checker)

    /**
     * Binds the interface to FavoriteRepository and keeps one instance per component.
     */
    @Provides
    @PerApplication
    fun favoriteRepository(repository: FavoriteRepository): IFavoriteRepository = repository
}
