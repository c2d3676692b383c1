/*
 * Every collected socket event is passed unchanged, in arrival order, to the view model's
 * onSocketEvent.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.core.realtime.SocketEvent

internal class SocketEventCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<SocketEvent> {
    override suspend fun emit(value: SocketEvent) {
        viewModel.onSocketEvent(value)
    }
}
