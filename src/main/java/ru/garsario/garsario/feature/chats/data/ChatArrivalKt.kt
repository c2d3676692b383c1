@file:JvmName("ChatArrivalKt")

package ru.garsario.garsario.feature.chats.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.feature.chats.data.db.ChatRow

/**
 * Returns the row unchanged unless the message is newer than both the current last message and the
 * chat's clear time.
 */
internal fun ChatRow.withArrival(message: ChatMessage, payload: JsonObject): ChatRow {
    val at = message.createdAt.toEpochMilli()
    // Equal timestamps count as stale, so a message with the same time as the tail never replaces
    // it.
    if (lastAt?.let { at <= it } == true || clearedAt?.let { at <= it } == true) return this
    // Wraps the payload as this chat's lastMessage so the tail fields come from the same parsing
    // as a chat summary.
    val summary = ChatSummary.fromJson(buildJsonObject {
        put("id", id)
        put("lastMessage", payload)
    })
    // A missing status becomes "sent"; missing text falls back to a local preview.
    return copy(
        lastText = summary.lastText ?: messagePreview(payload),
        lastAt = at,
        lastSenderId = message.senderId,
        lastSenderName = message.senderName,
        lastKind = summary.lastKind,
        lastDurationMs = summary.lastDurationMs,
        lastListened = summary.lastListened,
        lastCallMissed = summary.lastCallMissed,
        lastCallVideo = summary.lastCallVideo,
        lastStatus = summary.lastStatus ?: "sent"
    )
}

/**
 * Call messages show their text or "Звонок"; others show text, else a label from the first
 * attachment, e.g. three images give "Фото (3)".
 */
internal fun messagePreview(payload: JsonObject): String {
    val text = str(payload, "text")?.trim().orEmpty()
    if (str(payload, "type") == "call") return text.ifEmpty { "Звонок" }
    if (text.isNotEmpty()) return text
    val attachments = payload["attachments"] as? JsonArray ?: JsonArray(emptyList())
    return when ((attachments.firstOrNull() as? JsonObject)?.let { str(it, "kind") }) {
        "image" -> if (attachments.size > 1) "Фото (${attachments.size})" else "Фото"
        "video" -> "Видео"
        "audio" -> "Голосовое сообщение"
        "file" -> "Файл"
        // No attachments, or a first attachment without a kind, gives the generic message label.
        null, "" -> "Сообщение"
        else -> "Вложение"
    }
}

/**
 * Replaces the summary's tail with the cached row's, taking lastAt from the row's model form.
 */
internal fun ChatSummary.withCachedTail(row: ChatRow): ChatSummary {
    val cached = row.toModel()
    return copy(
        lastText = row.lastText,
        lastAt = cached.lastAt,
        lastSenderId = row.lastSenderId,
        lastSenderName = row.lastSenderName,
        lastKind = row.lastKind,
        lastDurationMs = row.lastDurationMs,
        lastListened = row.lastListened,
        lastCallMissed = row.lastCallMissed,
        lastCallVideo = row.lastCallVideo,
        lastStatus = row.lastStatus
    )
}
