/*
 * Builds every navigation target as a Screen made of a key string and a lambda that creates the
 * fragment; the fragment is made only when that lambda runs. Many functions are aliases that call
 * another one, so callers using different names get identical screens. Two choices depend on
 * stored state at call time: mainScreen reads LocationPref and profileScreen reads UserPref. Some
 * keys are shared by different entry points: "ModifiersFragment" for food and cart items,
 * "WebPaymentFragment" for card and D3S payments, and "HistoryListFragment" for both history and
 * payment.
 */
package navigation

import app.address.AddressSearchFragment
import app.address.map.AddressMapFragment
import app.address.map.NavigationAction
import app.address2.AddressEditFragment
import app.address2.AddressFragment
import app.feature.locations.LocationListFragment
import app.feature.locations.LocationsFragment
import com.norneno.data.dto.ReturnMenuTypeItem
import com.norneno.data.dto.address.Address
import com.norneno.data.dto.geolocation.GeoCoordinates
import com.norneno.data.dto.locations.LocationModel
import com.norneno.data.dto.leftmenu.MenuTypeItem
import com.norneno.data.pref.LocationPref
import navigator.Screen
import webpayment.WebPaymentFragment
import history.HistoryListFragment
import com.norneno.data.dto.payment.UrlBack
import com.norneno.data.dto.payment.Payment
import com.norneno.data.dto.payment.D3S
import app.order.info.PersonalInfoFragment
import pickup.DeliveryAreaFragment
import pickup.PickupAddressFragment
import ui.menu.MenuFragment

/** Every screen the app navigates to, by the names its callers use. */
object ScreenFactory {

    /** The menu, or the city choice while no location is stored. */
    fun mainScreen(): Screen =
        if (LocationPref.isLocationExist) menuScreen() else locationsScreen()

    /** The root screen of a main section; null for entries that open no screen. */
    fun section(item: MenuTypeItem): Screen? = when (item) {
        // Only the listed entries map to a screen; any other MenuTypeItem falls to else and
        // returns null.
        MenuTypeItem.MENU -> menuScreen()
        MenuTypeItem.SALE -> salesScreen()
        // This goes through profileScreen, so a user who is not registered gets the login screen,
        // which returns to PROFILE.
        MenuTypeItem.PROFILE -> profileScreen()
        MenuTypeItem.ORDER_HISTORY -> historyScreen()
        MenuTypeItem.REVIEWS -> reviewsScreen()
        MenuTypeItem.NOTIFICATIONS -> notificationsScreen()
        MenuTypeItem.CHAT -> chatScreen()
        MenuTypeItem.VACANCIES -> vacanciesScreen()
        MenuTypeItem.BASKET -> basketScreen()
        MenuTypeItem.ADDRESS_LIST -> addressesScreen()
        MenuTypeItem.ABOUT -> aboutScreen()
        MenuTypeItem.ADDITIONAL -> additionalScreen()
        else -> null
    }

    /**
     * The string is the screen key; MenuFragment.create runs only when the lambda is called.
     */
    fun menuScreen() = Screen("MenuFragment") { MenuFragment.create() }
    /**
     * Shares its key with cartItemScreen; the two differ only in the fragment factory, which
     * starts from a menu food here and from a cart item below.
     */
    fun foodScreen(food: com.norneno.data.dto.foods.Food) = Screen("ModifiersFragment") { modifiers.ModifiersFragment.newInstanceFromFood(food) }
    fun cartItemScreen(item: com.norneno.data.dto.cart.CartItem) = Screen("ModifiersFragment") { modifiers.ModifiersFragment.newInstanceFromCart(item) }
    fun salesScreen() = Screen("SalesFragment") { sales.SalesFragment.createFragment() }
    fun basketScreen() = Screen("BasketFragment") { app.basket.BasketFragment.newInstance() }
    /**
     * Alias of basketScreen.
     */
    fun basket() = basketScreen()
    fun additionalScreen() = Screen("AdditionalMenuFragment") { feature.additional.AdditionalMenuFragment.newInstance() }

    /**
     * Defaults to MENU. It shares its name with the five-argument overload below, and the
     * arguments decide which one is used.
     */
    fun locationsScreen(menuTypeItem: MenuTypeItem = MenuTypeItem.MENU) =
        Screen("LocationsFragment") { LocationsFragment.newInstance(menuTypeItem) }

    // districts, pickup points, delivery-area map, saved addresses
    fun districtsScreen(title: String, items: ArrayList<LocationModel>?, requestKey: String, updateDistrict: Boolean, showMap: Boolean) =
        Screen("LocationListFragment") { LocationListFragment.newInstance(title, items, requestKey, updateDistrict, showMap) }
    /**
     * Alias of districtsScreen.
     */
    fun listScreen(title: String, items: ArrayList<LocationModel>?, requestKey: String, updateDistrict: Boolean, showMap: Boolean) =
        districtsScreen(title, items, requestKey, updateDistrict, showMap)
    /**
     * Also an alias of districtsScreen; it is told apart from the one-argument locationsScreen
     * only by its parameters.
     */
    fun locationsScreen(title: String, items: ArrayList<LocationModel>?, requestKey: String, updateDistrict: Boolean, showMap: Boolean) =
        districtsScreen(title, items, requestKey, updateDistrict, showMap)
    fun pickupAddressesScreen() = Screen("PickupAddressFragment") { PickupAddressFragment.newInstance() }
    /**
     * showDistricts defaults to false, so a one-argument call shows pickups without district
     * outlines.
     */
    fun pickupScreen(showPickups: Boolean, showDistricts: Boolean = false) =
        Screen("DeliveryAreaFragment") { DeliveryAreaFragment.newInstance(showPickups, showDistricts) }
    /**
     * redirect defaults to null, which is passed on unchanged to AddressFragment.
     */
    fun addressesScreen(redirect: ReturnMenuTypeItem? = null) = Screen("AddressFragment") { AddressFragment.newInstance(redirect) }
    fun addAddress(redirect: ReturnMenuTypeItem?) = Screen("AddressSearchFragment") { AddressSearchFragment.newInstance(redirect) }
    fun addressScreen(address: Address?, redirect: ReturnMenuTypeItem?) =
        Screen("AddressEditFragment") { AddressEditFragment.newInstance(address, redirect) }
    /**
     * Alias of addressScreen that takes a non-null address.
     */
    fun createAddressScreen(address: Address, redirect: ReturnMenuTypeItem?) = addressScreen(address, redirect)
    /**
     * Also an alias of addressScreen; here both the address and the redirect are non-null.
     */
    fun addressDetails(address: Address, redirect: ReturnMenuTypeItem) = addressScreen(address, redirect)
    /**
     * coordinates may be null; the other arguments are passed as they are to AddressMapFragment.
     */
    fun createMapScreen(coordinates: GeoCoordinates?, action: NavigationAction, address: Address? = null, redirectMenuItem: ReturnMenuTypeItem? = null) =
        Screen("AddressMapFragment") { AddressMapFragment.newInstance(coordinates, action, address, redirectMenuItem) }
    /**
     * Alias of createMapScreen with every argument given explicitly.
     */
    fun forAction(coordinates: GeoCoordinates?, action: NavigationAction, address: Address?, redirect: ReturnMenuTypeItem?) =
        createMapScreen(coordinates, action, address, redirect)
    /** After an address is saved: the saved addresses. */
    fun returnTo(redirect: ReturnMenuTypeItem?) = addressesScreen(redirect)

    // account: sign-in, profile, bonuses, client card, about, developer settings
    val autoAuthorizationScreen get() = loginScreen(MenuTypeItem.BASKET)
    /**
     * whereReturn defaults to null.
     */
    fun loginScreen(whereReturn: MenuTypeItem? = null) = Screen("LoginFragment") { app.auth.LoginFragment.newInstance(whereReturn) }
    fun authErrorScreen(auth: com.norneno.data.dto.auth.AuthDto, errors: com.norneno.data.dto.FieldError?, state: app.auth.code.AuthState, isCaptchaEnabled: Boolean, whereReturn: MenuTypeItem?) =
        Screen("AuthCodeFragment") { app.auth.AuthCodeFragment.newInstance(auth, errors, state, isCaptchaEnabled, whereReturn) }
    /**
     * Registration is checked on every call, so the same call gives UserFragment after sign-in and
     * the login screen before it.
     */
    fun profileScreen() = if (com.norneno.data.pref.UserPref.isUserRegistered()) Screen("UserFragment") { app.client.UserFragment.newInstance() } else loginScreen(MenuTypeItem.PROFILE)
    fun bonusesScreen() = Screen("BonusFragment") { app.bonus.BonusFragment.create() }
    fun clientCardScreen(code: String?, type: com.norneno.data.dto.vacancies.ClientCardType) = Screen("ClientCardFragment") { app.client.ClientCardFragment.newInstance(code, type) }
    fun aboutScreen() = Screen("AboutFragment") { app.about.fragment.AboutFragment.newInstance() }
    fun aboutAppScreen() = Screen("AboutAppFragment") { app.about.AboutAppFragment.create() }
    fun developerSettingsScreen() = Screen("DeveloperSettingsFragment") { app.developer.DeveloperSettingsFragment.create() }

    // order form, payment
    fun getPaymentScreen(total: Double) = Screen("PersonalInfoFragment") { PersonalInfoFragment.newInstance(total) }
    /**
     * Overloads orderDetails(String) below: a Double total opens the order form, while a String id
     * opens the order details.
     */
    fun orderDetails(total: Double) = getPaymentScreen(total)
    /**
     * Uses the same key as historyScreen but builds the list in payment mode for the given order.
     */
    fun paymentScreen(orderId: String, payment: Payment) =
        Screen("HistoryListFragment") { HistoryListFragment.newPaymentFragment(orderId, payment) }
    /**
     * Shares its key with payByD3s; here the page starts from the card-payment factory with an
     * order id and a return address.
     */
    fun payByUrl(orderId: String, urlBack: UrlBack) = Screen("WebPaymentFragment") { WebPaymentFragment.newCardInstance(orderId, urlBack) }
    /**
     * Alias of payByUrl.
     */
    fun getBrowser(orderId: String, urlBack: UrlBack) = payByUrl(orderId, urlBack)
    fun payByD3s(d3s: D3S) = Screen("WebPaymentFragment") { WebPaymentFragment.newGooglePayInstance(d3s) }
    /**
     * Alias of payByD3s.
     */
    fun getBrowserD3S(d3s: D3S) = payByD3s(d3s)

    // history, order details, reviews, notifications, chat, vacancies
    fun historyScreen() = Screen("HistoryListFragment") { HistoryListFragment.createFragment() }
    /**
     * Opens one order by its string id.
     */
    fun orderDetails(orderId: String) = Screen("OrderDetailsFragment") { history.OrderDetailsFragment.newInstance(orderId) }
    fun reviewsScreen() = Screen("FeedbackFragment") { app.feedback.FeedbackFragment.newInstance() }
    fun notificationsScreen() = Screen("NotificationsFragment") { app.notifications.NotificationsFragment.create() }
    fun chatScreen() = Screen("ChatFragment") { app.chat.ChatFragment.create() }
    fun vacanciesScreen() = Screen("VacanciesFragment") { app.dialog.VacanciesFragment.newInstance() }
    /**
     * The vacancy id is passed as it is to the details fragment.
     */
    fun vacancyDetails(id: String) = Screen("VacancyDetailsFragment") { app.dialog.VacancyDetailsFragment.newInstance(id) }
    /**
     * The new candidate screen is bound to one vacancy through its id.
     */
    fun newCandidate(vacancyId: String) = Screen("NewCandidateFragment") { app.dialog.NewCandidateFragment.newInstance(vacancyId) }
}
