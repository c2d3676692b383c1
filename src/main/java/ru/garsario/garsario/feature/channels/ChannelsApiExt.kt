/*
 * Null-safe field readers for ChannelsApi responses.
 */
@file:JvmName("ChannelsApiKt")

package ru.garsario.garsario.feature.channels

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Gives null unless the value is a JSON string, so the number 5 gives null, not "5".
 */
fun JsonObject.string(key: String): String? = (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * A missing key or a non-boolean value gives fallback.
 */
fun JsonObject.bool(key: String, fallback: Boolean = false): Boolean = (get(key) as? JsonPrimitive)?.booleanOrNull ?: fallback
