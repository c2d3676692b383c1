package ru.garsario.garsario.feature.chats.data

import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import ru.garsario.garsario.core.util.HumanDate

/** A JSON string field; numbers, booleans, null and objects give null. */
internal fun str(j: JsonObject, key: String): String? =
    (j[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

@JvmName("strOf")
internal fun JsonObject.str(key: String): String? = str(this, key)

/** A JSON whole-number field; strings and anything else give null. */
internal fun long(j: JsonObject, key: String): Long? =
    (j[key] as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull

internal fun long_(j: JsonObject, key: String): Long? = long(j, key)

@JvmName("longOf")
internal fun JsonObject.long_(key: String): Long? = long(this, key)

/** A server timestamp; null when absent or unreadable. */
fun parseServerTime(v: JsonElement?): Instant? = HumanDate.parseServerDate(v)

@JvmName("parseServerTimeOf")
fun JsonElement?.parseServerTime(): Instant? = parseServerTime(this)
