package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.core.realtime.SocketService

/**
 * Отправляет накопленное в очереди при каждом подключении сокета.
 */
internal suspend fun ChatOutbox.collectSocketEvents(socket: SocketService) {
    // Suspends until the event flow completes or the caller is cancelled.
    socket.events.collect(ChatOutboxSocketCollector(this))
}
