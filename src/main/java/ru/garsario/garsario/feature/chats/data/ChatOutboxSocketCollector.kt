/*
 * Drains the outbox each time a socket:connected event arrives; every other event is ignored.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.core.realtime.SocketEvent

internal class ChatOutboxSocketCollector(
    private val outbox: ChatOutbox,
) : FlowCollector<SocketEvent> {

    override suspend fun emit(value: SocketEvent) {
        if (value.name == "socket:connected") outbox.drain()
    }
}
