/*
 * Stores the chosen place and the server target in the "location" preferences file, keeping
 * objects as JSON. The district and pickup setters also flip the delivery flag that baseBranch and
 * branchId follow, and a country with a new zone resets ApiProvider. The check methods drop a
 * stored district or pickup that the current city no longer lists.
 */
package com.norneno.data.pref

import com.google.gson.reflect.TypeToken
import com.norneno.data.dto.BaseBranch
import com.norneno.data.dto.locations.City
import com.norneno.data.dto.locations.Country
import com.norneno.data.dto.locations.District
import com.norneno.data.dto.locations.PhoneFormat
import com.norneno.data.dto.pickup.PickupAddress
import com.norneno.domain.App
import ru.NorneNo.EssentukiShawerma.R

/** The chosen country, city, district or pickup point and the chain/zone the app talks to. */
object LocationPref : BasePref("location") {
    private const val COUNTRY = "country"
    private const val CITY = "city"
    private const val DISTRICT = "district"
    private const val PICKUP = "pickup"
    /**
     * Delivery flag: true for delivery, false for pickup; an absent key reads as delivery.
     */
    private const val DELIVERY = "delivery"
    private const val PHONE_FORMATS = "phone_formats"
    private const val PHONE_FORMAT_ID = "phone_format_id"
    private const val SETTINGS_ZONE = "settings_zone"
    private const val CHAIN_ID = "chain_id"

    var country: Country?
        get() = obj(COUNTRY, Country::class.java)
        set(value) {
            // The old zone is read before writing, since country reads storage; any change,
            // including to or from null, resets ApiProvider.
            val zoneChanged = value?.zone != country?.zone
            putObj(COUNTRY, value)
            if (zoneChanged) app.network.ApiProvider.reset()
        }

    var city: City?
        get() = obj(CITY, City::class.java)
        set(value) = putObj(CITY, value)

    var district: District?
        get() = obj(DISTRICT, District::class.java)
        set(value) {
            putObj(DISTRICT, value)
            // Choosing a district means delivery; clearing it switches to pickup only if a pickup
            // is stored, otherwise the flag stays.
            if (value != null) putBool(DELIVERY, true) else if (pickup != null) putBool(DELIVERY, false)
        }

    var pickup: PickupAddress?
        get() = obj(PICKUP, PickupAddress::class.java)
        set(value) {
            putObj(PICKUP, value)
            // Mirrors the district setter: a pickup means pickup mode, and clearing it falls back
            // to delivery only when a district exists.
            if (value != null) putBool(DELIVERY, false) else if (district != null) putBool(DELIVERY, true)
        }

    val isDelivery: Boolean get() = bool(DELIVERY, true)

    val isPickup: Boolean get() = !isDelivery

    val isLocationExist: Boolean get() = city != null

    /**
     * Follows the delivery flag alone, so it is null when the matching choice is missing even if
     * the other one is set.
     */
    fun baseBranch(): BaseBranch? = if (isDelivery) district else pickup

    val branchId: String? get() = baseBranch()?.id?.toString()

    val pickupAddresses: List<PickupAddress> get() = city?.pickupAddresses.orEmpty()

    /**
     * E.g. a city with districts and no pickup points is delivery-only; with neither, both modes
     * report false.
     */
    fun isOnlyDeliveryMode(): Boolean = pickupAddresses.isEmpty() && !city?.districts.isNullOrEmpty()

    fun isOnlyPickupMode(): Boolean = city?.districts.isNullOrEmpty() && pickupAddresses.isNotEmpty()

    /** Keeps the district only while the current city still has it. */
    fun checkIsDistrictActual(): Boolean {
        // Compares by id only; no district or no city counts as not actual. It writes storage
        // directly, so the delivery flag is left as it was.
        val actual = district?.let { d -> city?.districts?.any { it.id == d.id } } == true
        if (!actual) putObj(DISTRICT, null)
        return actual
    }

    fun checkIsPickupActual(): Boolean {
        val actual = pickup?.let { p -> pickupAddresses.any { it.id == p.id } } == true
        if (!actual) putObj(PICKUP, null)
        return actual
    }

    /**
     * Empty when no city is chosen or the city has no currency.
     */
    val currencyCode: String get() = city?.currencyCode ?: ""

    var phoneFormats: List<PhoneFormat>?
        get() = obj(PHONE_FORMATS, object : TypeToken<List<PhoneFormat>>() {}.type)
        set(value) = putObj(PHONE_FORMATS, value)

    var phoneFormatId: String?
        get() = string(PHONE_FORMAT_ID)
        set(value) = putString(PHONE_FORMAT_ID, value)

    /**
     * First match by id; a null id returns the first format whose id is also null.
     */
    fun getPhoneFormatById(formatId: String?): PhoneFormat? = phoneFormats?.firstOrNull { it.id == formatId }

    val phoneFormatFromCountry: PhoneFormat? get() = getPhoneFormatById(country?.phoneFormatId)

    /** The zone from the app resources, before any developer override. */
    val settingsResZone: String get() = App.instance.getString(R.string.default_zone)

    /** The zone of the settings API (locations, registration); a developer setting can change it. */
    var settingsZone: String
        get() = string(SETTINGS_ZONE) ?: settingsResZone
        set(value) = putString(SETTINGS_ZONE, value)

    /** The zone of the chosen country, else the settings zone. */
    val zone: String get() = country?.zone ?: settingsZone

    /**
     * The stored chain id if any, else the integer resource default.
     */
    fun getChainId(isSettings: Boolean = false): Int =
        int(CHAIN_ID) ?: App.instance.resources.getInteger(R.integer.default_chain_id)

    fun setChainId(chainId: Int) = putInt(CHAIN_ID, chainId)

    /** Base URL of the shop API, ending in "/". */
    val url: String
        get() = SettingsPref.serverUrl
            ?: String.format("https://%1\$s.shop-%2\$s.example/api/shop/v30/", zone, if (SettingsPref.isTestServer) "test" else "prod")

    /** Forgets the chosen place; the developer zone and chain stay. */
    fun clear() = remove(COUNTRY, CITY, DISTRICT, PICKUP, DELIVERY, PHONE_FORMATS, PHONE_FORMAT_ID)
}
