package ru.garsario.garsario.feature.chats.ui.search

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatsApi

/**
 * Поиск сообщений: глобальный или внутри чата ([chatId]). Открытие результата
 * ведёт по маршруту из [searchHitRoute]. Логика поиска и паджинации — в общем
 * [MessageSearchSession].
 */
class MessageSearchViewModel @Inject constructor(
    api: ChatsApi,
    private val chats: ChatListRepository,
    savedState: SavedStateHandle,
) : ViewModel() {

    /** Якорь режима «поиск внутри чата»; в глобальном режиме — null. */
    val chatId: String? = savedState["chatId"]
    val chatTitle: String? = savedState["chatTitle"]

    /**
     * A null chatId makes the session search globally; its requests run in viewModelScope and stop
     * when the ViewModel is cleared.
     */
    private val session = MessageSearchSession(api, chatId, viewModelScope)
    val state: StateFlow<MessageSearchUiState> = session.state

    fun onInput(value: String) = session.onInput(value)
    /**
     * Clearing goes through onInput with an empty string, the same path as typing.
     */
    fun clear() = session.onInput("")
    fun searchNow() = session.searchNow()
    fun loadMore() = session.loadMore()

    /**
     * Маршрут для результата: familyId берётся из списка чатов, если чат там есть;
     * выбор маршрута — в [searchHitRoute].
     */
    fun routeFor(hit: MessageSearchHit): ChatRoute {
        // Null when the chat is not in the list; the route is then built with a null familyId.
        val summary = chats.chat(hit.chatId)
        return searchHitRoute(hit, summary?.familyId)
    }
}
