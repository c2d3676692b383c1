@file:JvmName("ModerationRepositoryKt")

package ru.garsario.garsario.feature.moderation.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Строковое значение поля или null, если поля нет или оно не строка. */
internal fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
