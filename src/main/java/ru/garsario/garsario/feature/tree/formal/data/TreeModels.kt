/*
 * Reads a key only when it holds a JSON string; numbers, booleans, JSON null, objects and missing
 * keys all give null.
 */
package ru.garsario.garsario.feature.tree.formal.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun JsonObject.str(key: String): String? =
    (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
