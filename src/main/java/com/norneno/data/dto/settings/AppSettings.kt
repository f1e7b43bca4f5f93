package com.norneno.data.dto.settings

import com.norneno.data.dto.ActivityField

/** Chain-wide settings the server sends with the application registration. */
data class AppSettings(
    val activityField: ActivityField? = null,
    val template: String? = null,
    val geolocationMode: Boolean? = null,
    val clientAuthorizationRequired: Boolean? = null,
    val dialogDeliveryMethod: Boolean? = null,
    val offersInMenu: Boolean? = null,
    val imageRatio: String? = null,
    val themeSettings: ThemeSettings? = null,
    val bonusesSettings: BonusesSettings? = null,
    val socialNetworks: List<com.norneno.data.dto.about.SocialNetwork>? = null,
)
