@file:JvmName("IncomingCallKt")

package ru.garsario.garsario.feature.calls.incoming

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.push.NotificationAvatars

/**
 * 45_000 ms is 45 seconds.
 */
const val INCOMING_TIMEOUT_MS = 45_000L

/** Имя инициатора без пробелов по краям или фоллбэк, если оно пустое. */
fun callerNameOf(raw: String?): String = raw?.trim()?.ifEmpty { null } ?: "Входящий звонок"

/**
 * Разбирает данные ongoing-события; `null`, если это не JSON-объект или в нём нет `chatId`.
 */
fun parseOngoing(data: JsonElement?): OngoingEvent? {
    val obj = data as? JsonObject ?: return null
    val chatId = obj.str("chatId").orEmpty()
    // A missing, null or empty chatId all reject the event.
    if (chatId.isEmpty()) return null
    return OngoingEvent(
        chatId = chatId,
        by = obj.str("by")?.ifEmpty { null },
        callerName = callerNameOf(obj.str("name")),
        video = obj.flag("video"),
        callId = obj.str("callId").orEmpty(),
        waiting = obj.flag("waiting"),
        // Аватар берётся из `callerAvatarUrl`, иначе из `avatarUrl`.
        callerAvatarUrl = NotificationAvatars.safeUrl(obj.str("callerAvatarUrl") ?: obj.str("avatarUrl")),
    )
}

/**
 * Разбирает отмену звонка: комната - `roomId` или `chatId`, `callId` по умолчанию равен комнате.
 */
fun parseCancelled(data: JsonElement?): CancelEvent? {
    val obj = data as? JsonObject ?: return null
    // An empty roomId falls back to chatId; if both are missing, the room is "" and an event is
    // still returned.
    val room = obj.str("roomId")?.ifEmpty { null } ?: obj.str("chatId").orEmpty()
    // Example: {"chatId":"r1"} gives roomId "r1" and callId "r1".
    val callId = obj.str("callId")?.ifEmpty { null } ?: room
    return CancelEvent(roomId = room, callId = callId)
}

/** Сериализует звонок в JSON-строку. */
fun encodeCall(call: IncomingCall): String = xionJson.encodeToString(
    JsonObject.serializer(),
    buildJsonObject {
        put("roomId", call.roomId)
        put("callId", call.callId)
        put("callerName", call.callerName)
        put("video", call.video)
        // receivedAt is written under "ts", the key decodeCall reads back.
        put("ts", call.receivedAt)
        // Null optional fields are left out instead of written as JSON null.
        call.callerId?.let { put("callerId", it) }
        call.callerAvatarUrl?.let { put("callerAvatarUrl", it) }
    },
)

/** Обратное к [encodeCall]; для пустой или некорректной строки возвращает `null`. */
fun decodeCall(raw: String?): IncomingCall? {
    if (raw.isNullOrEmpty()) return null
    // Malformed JSON is caught and treated like a non-object, so the result is null.
    val obj = try {
        xionJson.parseToJsonElement(raw) as? JsonObject
    } catch (e: Exception) {
        null
    } ?: return null
    val room = obj.str("roomId").orEmpty()
    // Only roomId is required; an empty callId is kept, and key then falls back to roomId.
    if (room.isEmpty()) return null
    return IncomingCall(
        roomId = room,
        callId = obj.str("callId").orEmpty(),
        callerName = callerNameOf(obj.str("callerName")),
        video = obj.flag("video"),
        receivedAt = (obj["ts"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L,
        callerId = obj.str("callerId"),
        callerAvatarUrl = NotificationAvatars.safeUrl(obj.str("callerAvatarUrl")),
    )
}

/**
 * Строковое содержимое примитива по ключу; `null` для отсутствующего ключа, `JsonNull` или не примитива.
 */
private fun JsonObject.str(key: String): String? {
    val el = get(key) ?: return null
    if (el is JsonNull) return null
    return (el as? JsonPrimitive)?.content
}

/** Булев флаг: булев примитив либо строка `"true"`; иначе `false`. */
private fun JsonObject.flag(key: String): Boolean {
    val prim = get(key) as? JsonPrimitive ?: return false
    // Example: true or "true" gives true; 1 or "yes" gives false.
    return prim.booleanOrNull ?: (prim.content == "true")
}
