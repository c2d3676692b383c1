/*
 * Turns the server's reply for the self chat into a ChatRoute. The reply is accepted only when
 * isSelf is true, peerId is JSON null, canCall is false and type is "direct". A mismatch throws
 * IllegalArgumentException from require. A missing, non-string or blank id throws
 * IllegalStateException from checkNotNull or check.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

import ru.garsario.garsario.app.nav.ChatRoute

/**
 * Строит маршрут чата «для себя» из ответа сервера.
 */
fun selfChatRoute(chat: JsonObject): ChatRoute {
    // Вход: заведомо self-ответ сервера (isSelf); инвариант — id-строка.
    require(
        (chat["isSelf"] as? JsonPrimitive)?.booleanOrNull == true &&
            chat["peerId"] is JsonNull &&
            (chat["canCall"] as? JsonPrimitive)?.booleanOrNull == false &&
            (chat["type"] as? JsonPrimitive)?.content == "direct"
    ) { "Неподдерживаемый ответ чата для себя" }
    // Only a JSON string is accepted; a numeric id fails even though content would render it.
    val id = checkNotNull((chat["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content)
        { "Сервер не вернул id чата для себя" }
    // A blank id is rejected with the same message as a missing one.
    check(id.isNotBlank()) { "Сервер не вернул id чата для себя" }
    // The title is fixed here rather than read from the reply; only the id comes from the server.
    return ChatRoute(
        chatId = id, title = "Сообщение для себя",
        type = "direct", isSelf = true,
    )
}
