package ru.garsario.garsario.feature.events.common

import java.time.Instant
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import ru.garsario.garsario.core.util.HumanDate

// ── Вытаскивание значений из сырого `JsonObject` ──

/** Строка по ключу, либо `null`. */
internal fun JsonObject.sectionString(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/** Int по ключу (число, дробное отбрасывается до целого; строки не принимаются), либо `null`. */
internal fun JsonObject.sectionInt(key: String): Int? =
    (this[key] as? JsonPrimitive)?.let { p ->
        if (p.isString) null else (p.intOrNull ?: p.doubleOrNull?.toInt())
    }

/** `true`, только если в ключе явный Boolean `true`. */
internal fun JsonObject.sectionTrue(key: String): Boolean =
    ((this[key] as? JsonPrimitive)?.takeIf { !it.isString })?.booleanOrNull == true

/** Вложенный объект по ключу, либо `null`. */
internal fun JsonObject.sectionObject(key: String): JsonObject? =
    this[key] as? JsonObject

/** Дата по ключу через parseServerDate, либо `null`. */
internal fun JsonObject.sectionInstant(key: String): Instant? =
    HumanDate.parseServerDate(this[key])

/** Ключ присутствует и явно равен `null`? */
internal fun JsonObject.sectionIsNull(key: String): Boolean =
    containsKey(key) && this[key] is JsonNull
