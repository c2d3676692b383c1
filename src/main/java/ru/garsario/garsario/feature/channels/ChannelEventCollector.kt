package ru.garsario.garsario.feature.channels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.realtime.SocketEvent

internal class ChannelEventCollector(
    private val id: String,
    private val vm: ChannelsViewModel,
) : FlowCollector<SocketEvent> {
    // Reloads the channel on events for it and after a socket reconnect
    override suspend fun emit(event: SocketEvent) {
        // Events without a JSON-object payload or a matching channelId are ignored, unless it's
        // the reconnect event.
        if ((event.data as? JsonObject)?.string("channelId") == id ||
            event.name == "socket:connected"
        ) vm.open(id)
    }
}
