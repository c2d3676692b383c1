/*
 * Holds the identifiers of a merge request between two rooms. json() writes them as a flat object,
 * and parse() reads one back, returning null instead of throwing on bad input.
 */
package ru.garsario.garsario.core.calls.engine

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class CallMergeContext(
    val requestId: String,
    val sourceRoom: String,
    val sourceCallId: String,
    val targetRoom: String,
    val targetCallId: String,
    val callerId: String,
) {
    /**
     * The keys match the names parse() reads, so a context whose values pass its checks survives a
     * json()/parse() round trip.
     */
    fun json(): JsonObject = buildJsonObject {
        put("requestId", requestId)
        put("sourceRoom", sourceRoom)
        put("sourceCallId", sourceCallId)
        put("targetRoom", targetRoom)
        put("targetCallId", targetCallId)
        put("callerId", callerId)
    }

    companion object {
        fun parse(raw: JsonObject): CallMergeContext? {
            // Only JSON string primitives count, so numbers, JSON null and nested objects give
            // null. Content must be non-blank and at most 128 characters, so a 129-character id
            // fails.
            fun field(name: String): String? =
                (raw[name] as? JsonPrimitive)
                    ?.takeIf { it.isString }
                    ?.content
                    ?.takeIf { it.isNotBlank() && it.length <= 128 }

            val requestId = field("requestId") ?: return null
            val sourceRoom = field("sourceRoom") ?: return null
            val sourceCallId = field("sourceCallId") ?: return null
            val targetRoom = field("targetRoom") ?: return null
            val targetCallId = field("targetCallId") ?: return null
            val callerId = field("callerId") ?: return null
            // The same room on both sides is rejected even when the two call ids differ.
            if (sourceRoom == targetRoom) return null
            return CallMergeContext(
                requestId = requestId,
                sourceRoom = sourceRoom,
                sourceCallId = sourceCallId,
                targetRoom = targetRoom,
                targetCallId = targetCallId,
                callerId = callerId,
            )
        }
    }
}
