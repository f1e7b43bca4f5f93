/*
 * TwoWaySerializer joins Gson's serializer and deserializer interfaces behind read and write,
 * which never see JSON null. Each subclass defines one wire format: time periods, weekly
 * schedules, social links, images, dates, FB settings, field errors, weekdays and personal field
 * names. The weekly schedules reuse the time period format through readWeek and writeWeek.
 */
package com.norneno.data.ws.serializers

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.norneno.data.dto.FieldError
import com.norneno.data.dto.Image
import com.norneno.data.dto.PersonalFields
import com.norneno.data.dto.about.AboutWorkTime
import com.norneno.data.dto.about.SocialNetwork
import com.norneno.data.dto.delivery.TimePeriod
import com.norneno.data.dto.delivery.WorkTime
import com.norneno.data.dto.foods.DaysOfWeek
import com.norneno.data.dto.settings.FBSettings
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** A JSON adapter for both directions. */
abstract class TwoWaySerializer<T> : JsonSerializer<T>, JsonDeserializer<T> {
    abstract fun read(json: JsonElement): T?
    abstract fun write(value: T): JsonElement

    /**
     * JSON null becomes null before read is reached, so read never receives JsonNull.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T? =
        if (json.isJsonNull) null else read(json)

    /**
     * A null value is written as JSON null without calling write.
     */
    override fun serialize(src: T?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        src?.let { write(it) } ?: JsonNull.INSTANCE
}

/** "10:00-22:00" */
class TimePeriodSerializer : TwoWaySerializer<TimePeriod>() {
    /**
     * For example, "10:00 - 22:00" splits into two parts that are trimmed to "10:00" and "22:00".
     * Input such as "10:00" or "1-2-3" has a part count other than two and throws
     * JsonParseException.
     */
    override fun read(json: JsonElement): TimePeriod = json.asString.split("-").let {
        if (it.size != 2) throw JsonParseException("Bad time period: $json")
        TimePeriod(it[0].trim(), it[1].trim())
    }

    /**
     * Writes without spaces, so a read followed by a write turns "10:00 - 22:00" into
     * "10:00-22:00".
     */
    override fun write(value: TimePeriod): JsonElement = JsonPrimitive("${value.start}-${value.end}")
}

/** Seven arrays of periods, Monday first; an empty array is a day off. */
private fun readWeek(json: JsonElement): List<List<TimePeriod>> = json.asJsonArray.map { day ->
    day.asJsonArray.map { TimePeriodSerializer().read(it) }
}

/**
 * Neither this function nor readWeek checks for seven days; any count read in is written back out.
 */
private fun writeWeek(days: List<List<TimePeriod>>) = JsonArray().apply {
    days.forEach { day -> add(JsonArray().apply { day.forEach { add(TimePeriodSerializer().write(it)) } }) }
}

/**
 * Shares readWeek and writeWeek with AboutWorkTimeWeekSerializer, so both types use the same
 * format.
 */
class WorkTimeWeekSerializer : TwoWaySerializer<WorkTime>() {
    override fun read(json: JsonElement) = WorkTime(readWeek(json))
    override fun write(value: WorkTime) = writeWeek(value.days)
}

class AboutWorkTimeWeekSerializer : TwoWaySerializer<AboutWorkTime>() {
    override fun read(json: JsonElement) = AboutWorkTime(readWeek(json))
    override fun write(value: AboutWorkTime) = writeWeek(value.days)
}

/** {"name": "vk", "link": "..."} */
class SocialNetworkSerializer : TwoWaySerializer<SocialNetwork>() {
    /**
     * A missing name or link becomes an empty string.
     */
    override fun read(json: JsonElement): SocialNetwork = json.asJsonObject.let {
        SocialNetwork(it.get("name")?.asString.orEmpty(), it.get("link")?.asString.orEmpty())
    }

    override fun write(value: SocialNetwork) = JsonObject().apply {
        addProperty("name", value.name)
        addProperty("link", value.link)
    }
}

/** A plain URL string or {"url", "width", "height"}. */
class ImageSerializer : TwoWaySerializer<Image>() {
    /**
     * A plain string gives an Image with only the url. In the object form, a missing width or
     * height is null.
     */
    override fun read(json: JsonElement): Image = if (json.isJsonPrimitive) Image(json.asString) else json.asJsonObject.let {
        Image(it.get("url")?.asString, it.get("width")?.asInt, it.get("height")?.asInt)
    }

    /**
     * Always writes the object form, even for an image that was read from a plain string.
     */
    override fun write(value: Image) = JsonObject().apply {
        addProperty("url", value.url)
        addProperty("width", value.width)
        addProperty("height", value.height)
    }
}

/** "yyyy-MM-dd HH:mm:ss" in UTC, or seconds since the epoch. */
class DateSerializer : TwoWaySerializer<Date>() {
    /**
     * Builds a new formatter on each call because SimpleDateFormat is not thread-safe.
     */
    private fun format() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    override fun read(json: JsonElement): Date = json.asJsonPrimitive.let {
        // Numbers are read as seconds. For example, 60 becomes Date(60000), one minute after the
        // epoch. Strings are parsed as UTC.
        if (it.isNumber) Date(it.asLong * 1000) else format().parse(it.asString) ?: throw JsonParseException("Bad date: $json")
    }

    /**
     * Always writes the string form, so a date read as a number is written back as a string.
     */
    override fun write(value: Date) = JsonPrimitive(format().format(value))
}

/** {"appId", "clientToken"}; false or an empty value means switched off. */
class FBSettingsSerializer : TwoWaySerializer<FBSettings>() {
    /**
     * Any non-object value, such as false, gives FBSettings() with its defaults.
     */
    override fun read(json: JsonElement): FBSettings = if (!json.isJsonObject) FBSettings() else json.asJsonObject.let {
        FBSettings(it.get("appId")?.asString, it.get("clientToken")?.asString)
    }

    override fun write(value: FBSettings) = JsonObject().apply {
        addProperty("appId", value.appId)
        addProperty("clientToken", value.clientToken)
    }
}

/** {"field": "message", ...} */
class FieldErrorSerializer : TwoWaySerializer<FieldError>() {
    /**
     * Each value is taken with asString. For example, {"phone":"bad"} gives the map phone to
     * "bad".
     */
    override fun read(json: JsonElement) = FieldError(json.asJsonObject.entrySet().associate { it.key to it.value.asString })
    override fun write(value: FieldError) = JsonObject().apply { value.fields.forEach { (k, v) -> addProperty(k, v) } }
}

/** Weekday numbers 1 (Monday) to 7, as numbers or strings. */
class DaysOfWeekSerializer : TwoWaySerializer<DaysOfWeek>() {
    /**
     * asString turns a number into its text, so 1 and "1" both become "1".
     */
    override fun read(json: JsonElement) = DaysOfWeek(json.asJsonArray.map { it.asString })
    override fun write(value: DaysOfWeek) = JsonArray().apply { value.days.forEach { add(it) } }
}

/** Lower-case names, e.g. "common_information". */
class PersonalFieldsSerializer : TwoWaySerializer<PersonalFields>() {
    /**
     * Locale.US keeps the case mapping independent of the device language. For example,
     * "common_information" becomes COMMON_INFORMATION. An unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    override fun read(json: JsonElement) = PersonalFields.valueOf(json.asString.uppercase(Locale.US))
    override fun write(value: PersonalFields) = JsonPrimitive(value.name.lowercase(Locale.US))
}
