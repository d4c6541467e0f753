/*
 * Gson calls serialize when writing a Date and deserialize when reading one, and both go through
 * the one formatter field, so dates keep the same text shape in both directions.
 */
package com.bravebex.android.anansisdk.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Reads and writes dates as UTC ISO-8601 with milliseconds. SimpleDateFormat is not thread-safe,
 * so both directions are synchronized.
 */
class GsonUTCDateAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {
    /**
     * The literal 'Z' is plain text, not a zone, so the formatter's zone must be set to UTC, or
     * times would shift by the device's offset; Locale.US keeps the digits ASCII in any device
     * locale.
     */
    private val _format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    @Synchronized
    override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonPrimitive(_format.format(src))

    /**
     * A string of any other shape, such as one without the milliseconds, makes parse throw
     * ParseException out of the Gson read.
     */
    @Synchronized
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date =
        _format.parse(json.asString)
}
