/*
 * Routes each realtime socket event by name into the chat list repository, one event at a time in
 * the collecting coroutine. Most names only publish a socket refresh, while member updates go to
 * adoptMemberSocketEvent instead.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import ru.garsario.garsario.core.realtime.SocketEvent

internal class ChatSocketEventCollector(private val repository: ChatListRepository) : FlowCollector<SocketEvent> {
    override suspend fun emit(e: SocketEvent) {
        // Unknown event names are ignored. Only "user:block-updated" passes true to
        // publishSocketRefresh.
        when (e.name) {
            "message:new", "message:edited" -> repository.publishSocketRefresh(e)
            // Прочтение обновляет ленту, только если чату нужны новые галочки.
            "chat:read" -> {
                // This is null unless data is a JSON object whose chatId is a primitive. For
                // {"chatId": 42} the content is "42".
                val chatId = (e.data as? JsonObject)?.get("chatId")?.let { it as? JsonPrimitive }?.content
                if (chatId != null && repository.needsTickRefresh(repository.chat(chatId))) repository.publishSocketRefresh(e)
            }
            "chat:member-updated" -> repository.adoptMemberSocketEvent(e)
            "chat:left" -> repository.publishSocketRefresh(e)
            "user:block-updated" -> repository.publishSocketRefresh(e, true)
            "message:deleted", "chat:updated" -> repository.publishSocketRefresh(e)
        }
    }
}
