/*
 * Looks up a contact's one-to-one chat id through the chat repository, then either builds a route
 * to open that chat or starts a call in it. Both public actions go through directChatId, so each
 * one first asks the repository to create or return the direct chat.
 */
package ru.garsario.garsario.feature.contacts.data

import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.feature.chats.data.ChatListRepository

/** RU: действия контакта - написать (найти/создать личный чат) и
 *  позвонить (1:1). Сперва получаем chatId личного диалога. */
@Singleton
class ContactActions @Inject constructor(
    private val chats: ChatListRepository,
    private val calls: CallApi,
) {
    /** RU: chatId личного диалога (создаёт при необходимости) и маршрут открытия. */
    suspend fun directChat(c: MatchedContact): ChatRoute {
        val chatId = directChatId(c)
        return ChatRoute(
            chatId = chatId,
            title = c.fullName,
            type = "direct",
            avatarUrl = c.avatarUrl,
            peerId = c.id,
        )
    }

    /** RU: 1:1-звонок контакту через его личный чат. */
    suspend fun call(c: MatchedContact, video: Boolean) {
        // The call is keyed by the direct chat's id, so a failed lookup throws before startCall
        // runs.
        calls.startCall(directChatId(c), c.fullName, video, true)
    }

    private suspend fun directChatId(c: MatchedContact): String {
        val chat = chats.createDirect(c.id)
        // Only a string-typed id is accepted; a missing, null or numeric id ends in IOException,
        // which reaches both callers.
        return (chat["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw IOException("сервер не вернул личный чат")
    }
}
