package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.core.realtime.SocketService

/** Wire the live socket into the local store. */
suspend fun collectSocketEvents(socket: SocketService, repository: MessagesRepository) {
    // Suspends for as long as the flow emits, applying each event before taking the next.
    socket.events.collect { repository.onEvent(it) }
}
