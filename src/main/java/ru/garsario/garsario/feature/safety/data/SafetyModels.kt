/*
 * Reads string fields from loosely typed JSON DTOs; personName builds a full name and falls back
 * to name, then login, when the trimmed result is blank.
 */
package ru.garsario.garsario.feature.safety.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.util.Names

/** Имя из DTO: ФИО, иначе name или login. */
internal fun JsonObject.personName(): String? =
    Names.composeFullName(str("lastName") ?: "", str("firstName") ?: "", str("middleName"), null).trim()
        .ifEmpty { str("name") ?: str("login") }

/**
 * Only JSON string primitives yield content, so numbers, booleans, JSON null or missing keys give
 * null; for example, {"login": 42} returns null.
 */
fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
