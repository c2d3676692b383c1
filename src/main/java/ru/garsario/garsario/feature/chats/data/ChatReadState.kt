package ru.garsario.garsario.feature.chats.data

import java.time.Instant
import kotlinx.serialization.json.JsonObject

/** Per-chat read state: the peer's delivery and read watermarks. */
data class ChatReadState(
    val deliveredAt: Instant? = null,
    val readAt: Instant? = null,
) {
    companion object {
        fun fromJson(j: JsonObject): ChatReadState {
            // Prefer the aggregate watermarks and fall back to the per-peer ones.
            val readAll = parseServerTime(j["readAllAt"]) ?: parseServerTime(j["peerReadAt"])
            val deliveredAll =
                parseServerTime(j["deliveredAllAt"]) ?: parseServerTime(j["peerDeliveredAt"])
            // A read message counts as delivered, so delivery is never behind the read watermark.
            return ChatReadState(deliveredAt = deliveredAll.latest(readAll), readAt = readAll)
        }

        /**
         * Null-aware max: delivered 10:00 and read 10:05 give 10:05. A missing side yields the
         * other, and both missing yield null.
         */
        private fun Instant?.latest(other: Instant?): Instant? = when {
            this == null -> other
            other == null -> this
            isAfter(other) -> this
            else -> other
        }
    }
}
