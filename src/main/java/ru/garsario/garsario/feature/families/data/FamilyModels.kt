package ru.garsario.garsario.feature.families.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

// Семьи и членство разбираются из JsonObject вручную: только нужные поля, отсутствующее молча опускаем.

/** Строковое значение по ключу или null, если его нет или это не строка. */
fun JsonObject.s(key: String): String? =
    (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

/** Число из вложенного объекта `_count` по ключу, 0 если его нет. */
internal fun JsonObject.count(key: String): Int =
    ((get("_count") as? JsonObject)?.get(key) as? JsonPrimitive)?.intOrNull ?: 0
