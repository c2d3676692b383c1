package ru.garsario.garsario.feature.chats.data

import kotlinx.serialization.json.JsonObject

/**
 * A chat arrival: the raw payload, the chat summary decoded from it, and a guard that tells
 * whether the arrival is still current.
 */
data class CommittedChatArrival(
    val payload: JsonObject,
    val chat: ChatSummary,
    val current: () -> Boolean,
)
