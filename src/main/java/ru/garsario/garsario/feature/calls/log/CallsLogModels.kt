/*
 * Reads a string field from JSON, giving null when it is absent, JSON null or not a primitive.
 */
package ru.garsario.garsario.feature.calls.log

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
