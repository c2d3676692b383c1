package ru.garsario.garsario.feature.events.common

import javax.inject.Inject
import kotlinx.coroutines.flow.first
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.feature.chats.data.ChatListRepository

/**
 * «Предложения» раздела: находит системный чат по `systemKey` и строит маршрут в него.
 *
 * Сначала ищем в текущем списке чатов; если там нет, один раз обновляем список и ищем
 * ещё раз. `null` значит, что чат не найден.
 */
public class SectionProposals @Inject constructor(
    private val chats: ChatListRepository,
) {
    public suspend fun route(systemKey: String, title: String): ChatRoute? {
        // A chat already in the current list is used without refreshing.
        chats.current.value.find { it.systemKey == systemKey }?.let { current ->
            return ChatRoute(current.id, title, systemKey = systemKey)
        }

        // Only one refresh per call; if the list collected next still lacks the chat, null is
        // returned.
        chats.refresh()
        val refreshedChats = chats.chats.first()
        val refreshed = refreshedChats.find { it.systemKey == systemKey } ?: return null
        return ChatRoute(refreshed.id, title, systemKey = systemKey)
    }

    public companion object {
        public const val NOT_FOUND: String =
            "Не удалось открыть предложения. Проверьте интернет и попробуйте ещё раз."
    }
}
