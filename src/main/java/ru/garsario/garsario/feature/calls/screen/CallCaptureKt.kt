/*
 * Builds a capture context from the user id and call state, and accepts a candidate chat only if
 * it is the call's room.
 */
@file:JvmName("CallCaptureKt")

package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.feature.chats.data.ChatSummary

internal fun captureContext(userId: String?, call: CallEngineState): CallCaptureContext? {
    val roomId = call.roomId
    val callId = call.activeCallId
    // A missing id or an inactive call gives null, so a context exists only during a live call.
    if (userId == null || !call.active || roomId == null || callId == null) return null
    return CallCaptureContext(userId, roomId, callId)
}

internal fun confirmedCaptureChat(
    context: CallCaptureContext,
    candidate: ChatSummary?,
): String? = candidate
    ?.takeIf {
        it.id == context.roomId && !it.isSystem && it.type in setOf("direct", "group", "private", "family")
    }
    ?.id
