package ru.garsario.garsario.feature.chats.ui.list

import kotlinx.coroutines.flow.distinctUntilChanged
import ru.garsario.garsario.core.api.TokenStorage

/** Следит за auth state (через token storage) и передаёт изменения в [GlobalSearchResetCollector]. */
internal suspend fun ChatsListViewModel.watchAuthState(tokens: TokenStorage) {
    // distinctUntilChanged passes a token id on only when it differs from the previous one, so
    // repeated auth emissions with the same id do not reach GlobalSearchResetCollector.
    TokenIdFlow(auth.state, tokens)
        .distinctUntilChanged()
        .collect(GlobalSearchResetCollector(this))
}

/** [ru.garsario.garsario.core.realtime.SocketEvent]: channel:updated / channel:member-updated → directory reload; chat:typing → applyTyping; socket:connected → onReconnected. */
internal suspend fun ChatsListViewModel.watchSocketEvents() {
    // Suspends for as long as socket.events keeps emitting.
    socket.events.collect(SocketEventCollector(this))
}
