package com.norneno.domain.command

import android.os.Build
import com.google.gson.JsonObject
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.ws.response.SendStaticResponse
import java.util.Locale

/** Tells the server this app (its UUID header) now works in the chosen city; stores the settings it answers with. */
class RegisterApplicationCommand(private val isChangedCountry: Boolean) : BaseCommand<SendStaticResponse>() {
    override fun execute(): SendStaticResponse {
        val body = JsonObject().apply {
            // A missing country or city is added as a JSON null.
            addProperty("countryId", LocationPref.country?.id)
            addProperty("cityId", LocationPref.city?.id)
            addProperty("isChangedCountry", isChangedCountry)
            addProperty("osVersion", Build.VERSION.RELEASE)
            addProperty("model", Build.MODEL)
            // The language code of the default locale, e.g. "en".
            addProperty("language", Locale.getDefault().language)
        }
        return request(api.registerApplication(body), SendStaticResponse::class.java).also {
            // The server settings are replaced only after a successful request.
            SettingsPref.serverSettings = it.data
        }
    }
}
