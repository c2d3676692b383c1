/*
 * Wraps a socket event flow so that each collection passes the source events through
 * ChannelEventFilterCollector before they reach the downstream collector.
 */
package ru.garsario.garsario.feature.channels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.core.realtime.SocketEvent

class FilteredSocketEvents(private val source: Flow<SocketEvent>) : Flow<SocketEvent> {

    override suspend fun collect(collector: FlowCollector<SocketEvent>) {
        source.collect(ChannelEventFilterCollector(collector))
    }
}
