/*
 * Forwards only channel-updated, member-updated and socket-connected events to the wrapped
 * collector, and drops all other events.
 */
package ru.garsario.garsario.feature.channels

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.core.realtime.SocketEvent

// Кастом: фильтр событий канала
internal class ChannelEventFilterCollector(
    private val downstream: FlowCollector<SocketEvent>,
) : FlowCollector<SocketEvent> {
    override suspend fun emit(event: SocketEvent) {
        // Names must match these strings exactly, so any other name, including a case variant, is
        // ignored without notice.
        if (event.name == "channel:updated" ||
            event.name == "channel:member-updated" ||
            event.name == "socket:connected") {
            downstream.emit(event)
        }
    }
}
