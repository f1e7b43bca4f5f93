/*
 * Theme, accent color, logo, template and catalog options from the server, plus a separate bonuses
 * switch; every field may be null.
 */
package com.norneno.data.dto.settings

data class ThemeSettings(
    val theme: String? = null,
    val colorAccent: String? = null,
    val logoImage: String? = null,
    val template: String? = null,
    val catalog: Catalog? = null,
) {
    data class Catalog(val maxRowDescription: String? = null, val quickAdd: Boolean? = null)
}

data class BonusesSettings(val enable: Boolean? = null, val minimumSum: Boolean? = null)
