package ru.garsario.garsario.feature.chats.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** (id чата, clearedAt в мс) или null, если в данных нет строкового chatId. */
fun memberUpdate(data: JsonElement?): Pair<String, Long?>? {
    val obj = data as? JsonObject ?: return null
    // A numeric or null chatId is rejected, since only a JSON string counts as an id.
    val id = (obj["chatId"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
    // A null time from parseServerTime still yields an update for the chat.
    return id to parseServerTime(obj["clearedAt"])?.toEpochMilli()
}

/** Нужно ли освежить «✓/✓✓» списка: есть статус последнего сообщения и он ещё не «read». */
fun tickMayChange(c: ChatSummary?): Boolean =
    c != null && c.lastStatus != null && c.lastStatus != "read"
