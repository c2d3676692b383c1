/*
 * Feeds the socket event flow into ChatSocketEventCollector, and collect suspends until that flow
 * ends or is cancelled.
 */
package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.core.realtime.SocketService

internal class ChatSocketEventsCollection(
    private val socket: SocketService,
    private val repository: ChatListRepository,
) {
    suspend fun collect() {
        socket.events.collect(ChatSocketEventCollector(repository))
    }
}
