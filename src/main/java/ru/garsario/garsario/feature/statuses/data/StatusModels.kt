/*
 * Lenient readers for JsonObject fields: missing keys, JSON null or wrongly shaped values give
 * null or false instead of throwing.
 */
package ru.garsario.garsario.feature.statuses.data

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** Хелперы для чтения полей JsonObject (смягчённая типизация). */
fun JsonObject.text(key: String): String? =
    this[key]?.takeIf { it !is JsonNull }?.let { if (it is JsonPrimitive) it.content else it.toString() }

/**
 * Quoted numbers are rejected, so "5" gives null, and 3.9 truncates to 3.
 */
fun JsonObject.number(key: String): Long? {
    val p = this[key] as? JsonPrimitive ?: return null
    if (p is JsonNull || p.isString) return null
    return p.longOrNull ?: p.doubleOrNull?.toLong()
}

/**
 * True only for an unquoted JSON true, so "true" or 1 give false.
 */
fun JsonObject.flag(key: String): Boolean {
    val p = this[key] as? JsonPrimitive ?: return false
    return (p as? JsonNull) == null && !p.isString && p.booleanOrNull == true
}
