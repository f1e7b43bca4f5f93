/*
 * Builds and caches the Retrofit clients for the shop API: one for general calls and one for
 * settings calls. Each is created on first use from the current server and zone preferences, then
 * reused until reset() clears both. Each client gets a Gson with custom type adapters, longer
 * timeouts and an interceptor that adds the auth headers. unwrapResponse then turns a call's
 * Response into either its body or the parsed error body.
 */
package app.network

import com.norneno.data.dto.FieldError
import com.norneno.data.dto.Image
import com.norneno.data.dto.PersonalFields
import com.norneno.data.dto.about.AboutWorkTime
import com.norneno.data.dto.about.SocialNetwork
import com.norneno.data.dto.delivery.TimePeriod
import com.norneno.data.dto.delivery.WorkTime
import com.norneno.data.dto.foods.DaysOfWeek
import com.norneno.data.dto.settings.FBSettings
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.SettingsPref
import com.norneno.data.ws.serializers.AboutWorkTimeWeekSerializer
import com.norneno.data.ws.serializers.DateSerializer
import com.norneno.data.ws.serializers.DaysOfWeekSerializer
import com.norneno.data.ws.serializers.FBSettingsSerializer
import com.norneno.data.ws.serializers.FieldErrorSerializer
import com.norneno.data.ws.serializers.ImageSerializer
import com.norneno.data.ws.serializers.PersonalFieldsSerializer
import com.norneno.data.ws.serializers.SocialNetworkSerializer
import com.norneno.data.ws.serializers.TimePeriodSerializer
import com.norneno.data.ws.serializers.WorkTimeWeekSerializer
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Date
import java.util.concurrent.TimeUnit

object ApiProvider {
    /**
     * Backing field for getApi(). It uses the same double-checked pattern as settingsApi, and
     * reset() nulls it.
     */
    @Volatile
    private var api: API? = null
    /**
     * Double-checked lazy init: the unsynchronized read is the fast path, and the re-check inside
     * the lock stops two threads from each building a client; volatile fields publish the built
     * client whole.
     */
    @Volatile
    private var settingsApi: API? = null
        @JvmName("lazySettingsApi") get() = if (field != null) {
            field
        } else {
            synchronized(this) {
                if (field == null) {
                    field = buildRetrofit(true).create(
                            API::class.java)
                    field
                } else {
                    field
                }
            }
        }

    /**
     * The first call builds the client with the general zone (isSettings = false). Later calls
     * return the cached instance without taking the lock.
     */
    fun getApi(): API = run {
        if (api != null)
            api
        else {
            synchronized(this) {
                if (api == null) {
                    api = buildRetrofit(false).create(API::class.java)
                    api
                } else {
                    api
                }
            }
        }
    }!!

    /**
     * Reads through the lazySettingsApi getter, so the first call builds the settings client
     * rather than finding null.
     */
    fun getSettingsApi(): API = settingsApi!!

    private fun buildRetrofit(isSettings: Boolean) = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(createGson()))
            .baseUrl(SettingsPref.serverUrl ?: LocationPref.run { if (isSettings) settingsZone else zone }.let {
                        if (SettingsPref.isTestServer) {
                            String.format("https://%1\$s.shop-test.example/api/shop/v30/", it)
                        } else {
                            String.format("https://%1\$s.shop-prod.example/api/shop/v30/", it)
                        }
                    })
            .client(buildHttpClient(isSettings))
            .build()

    /**
     * The next getApi() or getSettingsApi() call rebuilds its client, so changes to server, zone
     * or test flag only take effect after this.
     */
    fun reset() {
        api = null
        settingsApi = null
    }

    /**
     * Derives from the shared client with newBuilder(), so both API clients start from its
     * configuration. Connect and read timeouts are 60 000 ms each. The interceptor gets the same
     * isSettings flag as its testMode.
     */
    private fun buildHttpClient(isSettings: Boolean) = SharedHttpClient.httpClient().newBuilder()
            .connectTimeout(60 * 1000L, TimeUnit.MILLISECONDS)
            .readTimeout(60 * 1000L, TimeUnit.MILLISECONDS)
            .addInterceptor(AuthHeaderInterceptor(isSettings))
            .build()

    /**
     * A new Gson is built on every call. The registered adapters replace Gson's default handling
     * for these DTO types and for Date.
     */
    fun createGson(): Gson = GsonBuilder()
            .registerTypeAdapter(WorkTime::class.java, WorkTimeWeekSerializer())
            .registerTypeAdapter(TimePeriod::class.java, TimePeriodSerializer())
            .registerTypeAdapter(AboutWorkTime::class.java, AboutWorkTimeWeekSerializer())
            .registerTypeAdapter(SocialNetwork::class.java, SocialNetworkSerializer())
            .registerTypeAdapter(Image::class.java, ImageSerializer())
            .registerTypeAdapter(Date::class.java, DateSerializer())
            .registerTypeAdapter(FBSettings::class.java, FBSettingsSerializer())
            .registerTypeAdapter(FieldError::class.java, FieldErrorSerializer())
            .registerTypeAdapter(DaysOfWeek::class.java, DaysOfWeekSerializer())
            .registerTypeAdapter(PersonalFields::class.java, PersonalFieldsSerializer())
            .create()

    /**
     * Success returns the body, and a null body fails at the !!. A failure parses the error body
     * as clazz and casts it to T unchecked, so the caller must pass a class matching T. Any
     * exception thrown here is printed and rethrown as a RuntimeException naming clazz.
     */
    fun <T> unwrapResponse(response: Response<T>, clazz: Class<*>): T {
        return try {
            if (response.isSuccessful) {
                response.body()!!
            } else {
                createGson().fromJson(response.errorBody()?.string(), clazz) as T
            }
        } catch (e: Exception) {
            println("Error occurred: ${e.message}")
            throw RuntimeException(
                    "Failed to execute request: ${clazz.name} \n message:${e.message}")
        }
    }
}
