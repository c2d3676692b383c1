/*
 * Reads string fields from announcement JSON objects.
 */
@file:JvmName("AnnouncementsRepositoryKt")

package ru.garsario.garsario.feature.announcements.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Missing keys, JsonNull, numbers, booleans and nested values give null.
 */
internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
