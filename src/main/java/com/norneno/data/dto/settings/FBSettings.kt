/*
 * Counts as enabled only when appId is non-null and non-empty; clientToken plays no part.
 */
package com.norneno.data.dto.settings

data class FBSettings(val appId: String? = null, val clientToken: String? = null) {
    val isEnabled: Boolean get() = !appId.isNullOrEmpty()
}
