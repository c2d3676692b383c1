package ru.garsario.garsario.feature.feed.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** Строка по ключу; числа, null и объекты — null. */
@JvmName("strOf")
internal fun str(j: JsonObject, key: String): String? = j.str(key)

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/** Целое по ключу, только из JSON-числа. */
internal fun int(j: JsonObject, key: String): Int? = (j[key] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull

/** Целое по ключу из числа или строки с числом («640», 640.0). */
internal fun int_(j: JsonObject, key: String): Int? = j.long_(key)?.toInt()

internal fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

internal fun JsonObject.long_(key: String): Long? =
    (this[key] as? JsonPrimitive)?.content?.toDoubleOrNull()?.takeIf { it.isFinite() }?.toLong()

/** Сводка реакций `reactionGroups: [{type, count}]`; неполные элементы пропускаются. */
internal fun reactionGroups(j: JsonObject): List<ReactionGroup> =
    (j["reactionGroups"] as? JsonArray).orEmpty().mapNotNull { el ->
        val g = el as? JsonObject ?: return@mapNotNull null
        ReactionGroup(g.str("type") ?: return@mapNotNull null, int(g, "count") ?: 0)
    }
