/*
 * Passes each socket event to the engine; a failing handler is logged with the event name instead
 * of ending collection.
 */
package ru.garsario.garsario.core.calls.engine

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.core.realtime.SocketEvent

internal class SubscribeEventsCollector(
    private val engine: GroupCallEngine,
) : FlowCollector<SocketEvent> {
    override suspend fun emit(value: SocketEvent) {
        try {
            engine.onEvent(value)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            engine.log.add("событие ${value.name} не обработано: $t")
        }
    }
}
