/*
 * Picks the app theme from the dev_theme key first, then from the server theme name in upper case,
 * with LIGHT as the fallback, and hands the matching style resource to themeId.
 */
package com.norneno.data.pref

import androidx.annotation.StyleRes
import ru.NorneNo.EssentukiShawerma.R

/** The app theme: a developer choice, else the one the server's theme settings name. */
object ThemePref : BasePref("theme") {
    private const val DEV_THEME = "dev_theme"

    enum class Theme(val themeName: String, @StyleRes val styleId: Int) {
        LIGHT("Light", R.style.AppTheme_Light),
        DARK("Dark", R.style.AppTheme_Dark),
        BRIGHT("Bright", R.style.AppTheme_Bright),
        BLUE("Blue", R.style.AppTheme_Blue),
    }

    /**
     * Matching uses the enum name, not themeName. For example, a server "dark" becomes "DARK" and
     * gives DARK. An unknown override gives LIGHT without checking the server value.
     */
    val theme: Theme
        get() = (string(DEV_THEME) ?: SettingsPref.themeSettings?.theme?.uppercase())
            ?.let { name -> Theme.values().firstOrNull { it.name == name } } ?: Theme.LIGHT

    @get:StyleRes
    val themeId: Int get() = theme.styleId

    fun setDevTheme(name: String?) = putString(DEV_THEME, name)

    /**
     * Clears the whole "theme" preferences, which includes dev_theme.
     */
    fun clearTheme() = clearAll()
}
