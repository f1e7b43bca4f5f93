/*
 * Keeps the app's settings in the "settings" preferences through the BasePref helpers (string,
 * bool, obj and their put forms). Most derived values are looked up in a fixed order: a "dev_" key
 * first, then the AppSettings stored under server_settings, then a built-in default. Theme and
 * bonus settings are not stored on their own; they are read out of the stored AppSettings on each
 * access. Calling resetDevSettings removes the override keys, so the server values and defaults
 * apply again.
 */
package com.norneno.data.pref

import app.network.ApiProvider
import com.norneno.data.dto.ActivityField
import com.norneno.data.dto.settings.AppSettings
import com.norneno.data.dto.settings.BonusesSettings
import com.norneno.data.dto.settings.RegionalSettings
import com.norneno.data.dto.settings.Template
import com.norneno.data.dto.settings.ThemeSettings

/**
 * Settings from the server (registration and branch data) and the developer overrides laid over
 * them; the developer keys start with "dev_" and are dropped by resetDevSettings.
 */
object SettingsPref : BasePref("settings") {
    private const val SERVER = "server_settings"
    private const val REGIONAL = "regional_settings"
    private const val UUID = "application_uuid"
    private const val SERVER_URL = "server_url"
    /**
     * Prefix of the override keys. Only keys built with it are removed by resetDevSettings, so
     * "color_accent" written by setColorAccent with isDev false stays.
     */
    private const val DEV = "dev_"

    /** When set, the shop API (and captcha) requests go to this base URL instead of the given hosts. */
    var serverUrl: String?
        get() = string(SERVER_URL) ?: System.getProperty("norneno.serverUrl")
        set(value) {
            // The URL is stored before ApiProvider.reset runs. With no stored value, the getter
            // falls back to the norneno.serverUrl system property.
            putString(SERVER_URL, value)
            ApiProvider.reset()
        }

    var isTestServer: Boolean
        get() = bool("test_server")
        set(value) = putBool("test_server", value)

    var isScreenshotMode: Boolean
        get() = bool("screenshot_mode")
        set(value) = putBool("screenshot_mode", value)

    /**
     * Null until saveApplicationUUID has been called; nothing here creates the value.
     */
    val applicationUUID: String? get() = string(UUID)

    fun saveApplicationUUID(uuid: String) = putString(UUID, uuid)

    /**
     * Every derived property below calls this getter, so each one follows the AppSettings that was
     * stored last.
     */
    var serverSettings: AppSettings?
        get() = obj(SERVER, AppSettings::class.java)
        set(value) = putObj(SERVER, value)

    var regionalSettings: RegionalSettings?
        get() = obj(REGIONAL, RegionalSettings::class.java)
        set(value) = putObj(REGIONAL, value)

    val themeSettings: ThemeSettings? get() = serverSettings?.themeSettings

    val bonusesSettings: BonusesSettings? get() = serverSettings?.bonusesSettings

    /**
     * The "== true" makes missing settings and a null flag both count as false; the same applies
     * to the next two members.
     */
    val isGeolocationMode: Boolean get() = serverSettings?.geolocationMode == true

    val isClientAuthorizationRequired: Boolean get() = serverSettings?.clientAuthorizationRequired == true

    fun isDialogDeliveryMethodEnabled(): Boolean = serverSettings?.dialogDeliveryMethod == true

    /**
     * The override is parsed with valueOf, which throws IllegalArgumentException if the stored
     * text is not an ActivityField name. Without an override, the server value is used, then
     * FOOD_AND_DRINK.
     */
    var activityField: ActivityField
        get() = string(DEV + "activity_field")?.let { ActivityField.valueOf(it) }
            ?: serverSettings?.activityField ?: ActivityField.FOOD_AND_DRINK
        set(value) = putString(DEV + "activity_field", value.name)

    /**
     * A stored override wins even when it is not a valid name. For example, an override "foo"
     * matches no constant and gives SIDE_MENU, even if the server names a valid template. Names
     * are matched exactly, including case.
     */
    val template: Template
        get() = (string(DEV + "template") ?: serverSettings?.template)
            ?.let { name -> Template.values().firstOrNull { it.name == name } } ?: Template.SIDE_MENU

    fun setTemplate(name: String) = putString(DEV + "template", name)

    val isBottomMenuType: Boolean get() = template == Template.MENU_BOTTOM

    /**
     * Reads only the dev key, not the plain "color_accent" key that setColorAccent writes when
     * isDev is false.
     */
    val colorAccent: String? get() = string(DEV + "color_accent") ?: themeSettings?.colorAccent

    fun setColorAccent(hex: String, isDev: Boolean) = putString(if (isDev) DEV + "color_accent" else "color_accent", hex)

    /**
     * Stays a string such as "1:1"; it is not parsed here.
     */
    var imageRatioStr: String
        get() = string(DEV + "image_ratio") ?: serverSettings?.imageRatio ?: "1:1"
        set(value) = putString(DEV + "image_ratio", value)

    val maxRowDescriptionDev: String
        get() = string(DEV + "max_row_description") ?: themeSettings?.catalog?.maxRowDescription ?: "99"

    fun setMaxRowDescription(value: String) = putString(DEV + "max_row_description", value)

    /**
     * Parses the override or server text. For example, "3" gives 3, while "abc" or an empty string
     * gives 99.
     */
    fun getMaxRowDescription(): Int = maxRowDescriptionDev.toIntOrNull() ?: 99

    /**
     * With no override stored, the server's offersInMenu flag is the default, and a missing flag
     * counts as false.
     */
    var isOffersInMenu: Boolean
        get() = bool(DEV + "offers_in_menu", serverSettings?.offersInMenu == true)
        set(value) = putBool(DEV + "offers_in_menu", value)

    val isShowOffersTitle: Boolean get() = bool(DEV + "offers_titles", true)

    fun setOffersTitles(show: Boolean) = putBool(DEV + "offers_titles", show)

    var isBoldTextIconsInSideMenu: Boolean
        get() = bool(DEV + "side_menu_bold")
        set(value) = putBool(DEV + "side_menu_bold", value)

    var isBottomMenuBold: Boolean
        get() = bool(DEV + "bottom_menu_bold")
        set(value) = putBool(DEV + "bottom_menu_bold", value)

    var isBottomMenuShowTitles: Boolean
        get() = bool(DEV + "bottom_menu_titles", true)
        set(value) = putBool(DEV + "bottom_menu_titles", value)

    var isItemsInTwoColumns: Boolean
        get() = bool(DEV + "two_columns")
        set(value) = putBool(DEV + "two_columns", value)

    var isHorizontalCategories: Boolean
        get() = bool(DEV + "horizontal_categories")
        set(value) = putBool(DEV + "horizontal_categories", value)

    /**
     * Has no server fallback; it is null until setSideMenuIconTextColor stores a value. The same
     * holds for sideMenuBackgroundColor.
     */
    val sideMenuIconTextColor: String? get() = string(DEV + "side_menu_icon_text_color")

    fun setSideMenuIconTextColor(hex: String) = putString(DEV + "side_menu_icon_text_color", hex)

    val sideMenuBackgroundColor: String? get() = string(DEV + "side_menu_background_color")

    fun setSideMenuBackgroundColor(hex: String) = putString(DEV + "side_menu_background_color", hex)

    /**
     * Takes a snapshot of every key in these preferences, keeps those starting with "dev_", and
     * passes them to remove as a vararg.
     */
    fun resetDevSettings() = remove(*prefs.all.keys.filter { it.startsWith(DEV) }.toTypedArray())

    var isNeedForceUpdateLocation: Boolean
        get() = bool("force_update_location")
        set(value) = putBool("force_update_location", value)

    var actionClick: Boolean
        get() = bool("action_click")
        set(value) = putBool("action_click", value)

    fun showNotice(): Boolean = bool("show_notice", true)

    fun setShowNotice(show: Boolean) = putBool("show_notice", show)

    /**
     * Stays true until setNeedDialogSaveLocation stores false; no member here sets it back to
     * true.
     */
    fun isNeedDialogSaveLocation(): Boolean = bool("dialog_save_location", true)

    fun setNeedDialogSaveLocation() = putBool("dialog_save_location", false)

    fun needScrollAboutSchedule(): Boolean = bool("scroll_about_schedule")

    fun setScrollAboutSchedule(scroll: Boolean) = putBool("scroll_about_schedule", scroll)

    /**
     * The key ends in "true" or "false", so a null isMultiplier shares the "false" key. The value
     * defaults to true, and changeShowModifiersDescription can only write false.
     */
    fun isShowModifiersDescription(isMultiplier: Boolean?): Boolean =
        bool("modifiers_description_" + (isMultiplier == true), true)

    fun changeShowModifiersDescription(isMultiplier: Boolean?) =
        putBool("modifiers_description_" + (isMultiplier == true), false)
}
