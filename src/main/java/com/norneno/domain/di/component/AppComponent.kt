/*
 * Declares the application's Dagger component, which builds its graph from AppModule. It injects
 * dependencies into the main activity and each listed fragment, and exposes the Basket. Objects in
 * the PerApplication scope are created once per component; the others are created on each request.
 */
package com.norneno.domain.di.component

import app.basket.BasketFragment
import app.feature.locations.LocationsFragment
import app.order.info.PersonalInfoFragment
import com.norneno.domain.Basket
import com.norneno.domain.di.module.AppModule
import com.norneno.domain.di.scope.PerApplication
import com.norneno.presentation.feature.main.activity.MainActivity
import dagger.Component
import feature.additional.AdditionalMenuFragment
import modifiers.ModifiersFragment
import sales.SalesFragment
import ui.menu.MenuFragment
import webpayment.WebPaymentFragment

/**
 * The component carries this scope, so AppModule bindings marked PerApplication, such as the cache
 * manager, are shared by every injected screen.
 */
@PerApplication
@Component(modules = [AppModule::class])
interface AppComponent {
    fun inject(activity: MainActivity)
    fun inject(fragment: app.auth.LoginFragment)
    fun inject(fragment: app.auth.AuthCodeFragment)
    fun inject(fragment: app.client.UserFragment)
    fun inject(fragment: app.client.ClientCardFragment)
    fun inject(fragment: app.bonus.BonusFragment)
    fun inject(fragment: app.about.fragment.AboutFragment)
    fun inject(fragment: app.about.AboutAppFragment)
    fun inject(fragment: app.developer.DeveloperSettingsFragment)
    fun inject(fragment: LocationsFragment)
    fun inject(fragment: app.feature.locations.LocationListFragment)
    fun inject(fragment: app.address.AddressSearchFragment)
    fun inject(fragment: app.address.map.AddressMapFragment)
    fun inject(fragment: app.address2.AddressEditFragment)
    fun inject(fragment: app.address2.AddressFragment)
    fun inject(fragment: pickup.PickupAddressFragment)
    fun inject(fragment: pickup.DeliveryAreaFragment)
    fun inject(fragment: MenuFragment)
    fun inject(fragment: ModifiersFragment)
    fun inject(fragment: AdditionalMenuFragment)
    fun inject(fragment: SalesFragment)
    fun inject(fragment: BasketFragment)
    fun inject(fragment: PersonalInfoFragment)
    /**
     * Provision method: returns the Basket from the graph directly instead of injecting into a
     * target.
     */
    fun basket(): Basket
    fun inject(fragment: WebPaymentFragment)
    fun inject(fragment: history.HistoryListFragment)
    fun inject(fragment: history.OrderDetailsFragment)
    fun inject(fragment: app.feedback.FeedbackFragment)
    fun inject(fragment: app.notifications.NotificationsFragment)
    fun inject(fragment: app.chat.ChatFragment)
    fun inject(fragment: app.dialog.VacanciesFragment)
    fun inject(fragment: app.dialog.VacancyDetailsFragment)
    fun inject(fragment: app.dialog.NewCandidateFragment)
}
