@file:JvmName("ChatHeaderCacheKt")

package ru.garsario.garsario.feature.chats.data

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Keeps only pins created after clearedAt; a non-array value yields an empty
// list and a null clearedAt keeps every pin.
fun visiblePins(value: JsonElement, clearedAt: Instant?): JsonElement {
    val pins = value as? JsonArray ?: return JsonArray(emptyList())
    val cutoff = clearedAt ?: return pins
    // With a cutoff set, pins created exactly at it, non-object entries and pins without a
    // parseable createdAt are dropped.
    return JsonArray(pins.filter {
        (it as? JsonObject)?.get("createdAt")?.parseServerTime()?.isAfter(cutoff) == true
    })
}
