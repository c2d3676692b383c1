package ru.garsario.garsario.feature.games

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Only string primitives count; numbers, booleans or JSON null give null.
 */
internal fun JsonObject.text(key: String): String? = (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

internal fun JsonObject.number(key: String): Int? = (get(key) as? JsonPrimitive)?.intOrNull

/**
 * Non-object items are dropped; a missing key gives an empty list.
 */
internal fun JsonObject.objects(key: String): List<JsonObject> =
  ((get(key) as? JsonArray)?.mapNotNull { it as? JsonObject }).orEmpty()

internal fun JsonObject.objectAt(key: String): JsonObject =
  get(key) as? JsonObject ?: JsonObject(emptyMap())
