package ru.garsario.garsario.feature.chats.ui.info

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject

import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.feature.chats.data.str
import ru.garsario.garsario.feature.chats.ui.chat.ChatPresence

/** Применяет события сокета о присутствии и визитке собеседника к состоянию экрана. */
class PeerPresenceCollector(
    private val peer: String,
    private val viewModel: ChatInfoViewModel,
) : FlowCollector<SocketEvent> {
    override suspend fun emit(value: SocketEvent) {
        // presence:update → обновить presence peer-а.
        if (value.name == "presence:update") {
            val next = ChatPresence.applyEvent(value.data, peer, viewModel.core.value.presence)
            // A null result leaves presence unchanged; other events but the peer's user:updated are ignored.
            if (next != null) viewModel.core.update { c -> c.copy(presence = next) }
        }
        // user:updated of the peer → his card is loaded again.
        if (value.name == "user:updated" && (value.data as? JsonObject)?.str("userId") == peer) viewModel.loadCard(peer)
    }
}
