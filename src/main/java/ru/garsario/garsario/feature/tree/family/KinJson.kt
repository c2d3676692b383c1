/*
 * Extension helpers that read typed values out of a kotlinx.serialization JsonObject without
 * throwing, returning null or a default on missing or mistyped fields. Strings are taken from any
 * non-null element, while booleans and numbers count only as unquoted JSON literals.
 */
package ru.garsario.garsario.feature.tree.family

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.text.toDoubleOrNull

/**
 * A missing key or JSON null gives an empty string.
 */
fun JsonObject.kinString(key: String): String = kinStringOrNull(key) ?: ""

/** Null-aware строка. */
fun JsonObject.kinStringOrNull(key: String): String? = when (val v = this[key]) {
    null, JsonNull -> null
    is JsonPrimitive -> v.content
    else -> v.toString()
}

/**
 * Only an unquoted true literal counts, so the string "true" gives false.
 */
fun JsonObject.kinIsTrue(key: String): Boolean =
    (this[key] as? JsonPrimitive)?.let { !it.isString && it.content == "true" } == true

/** true, если поле не является JSON-литералом false (в том числе если его нет). */
fun JsonObject.kinIsNotFalse(key: String): Boolean =
    (this[key] as? JsonPrimitive)?.let { !it.isString && it.content == "false" } != true

/**
 * toInt truncates toward zero, so 2.9 becomes 2, and values beyond the Int range are clamped.
 */
fun JsonObject.kinInt(key: String): Int? = kinNumber(this[key])?.toInt()
fun JsonObject.kinDouble(key: String): Double? = kinNumber(this[key])

private fun kinNumber(v: JsonElement?): Double? {
    val p = v as? JsonPrimitive ?: return null
    // Quoted numbers such as "5" are rejected, so only real JSON number literals are read.
    if (p.isString || p is JsonNull) return null
    // NaN is dropped so callers never receive it.
    return p.content.toDoubleOrNull()?.takeIf { !it.isNaN() }
}

/** Поля объекта, которых нет в [known]. */
fun JsonObject.kinExtras(known: Set<String>): JsonObject =
    JsonObject(filterKeys { it !in known })
