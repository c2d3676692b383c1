/*
 * Decides whether a realtime socket event means the current group chat was left, checking the
 * event name, the epoch and the chatId in its JSON payload in that order; any mismatch returns
 * false.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.realtime.SocketEvent

/**
 * Сигнал «меня убрали / я вышел» из текущей группы: событие chat:left
 * с той же эпохой и тем же chatId. Событие, не относящееся к текущей группе
 * (другой chatId) или к другой эпохе (другой originEpoch), — окно не трогает.
 */
fun isCurrentGroupLeft(event: SocketEvent, chatId: String, epoch: Long): Boolean {
    if (event.name != "chat:left") return false
    // Events from another epoch are dropped before the payload is read.
    if (event.originEpoch != epoch) return false
    // Non-object data or a missing or non-string chatId gives null, which never matches.
    val left = (event.data as? JsonObject)?.get("chatId")
        ?.let { it as? JsonPrimitive }?.takeIf { it.isString }?.content
    // Plain string equality, so any difference in the chatId text counts as another chat.
    return left == chatId
}
