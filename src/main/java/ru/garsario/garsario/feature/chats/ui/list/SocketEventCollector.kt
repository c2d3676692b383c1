/*
 * Routes each socket event by name to a ChatsListViewModel action (directory refresh, typing
 * update or reconnect handling) and ignores every other event name.
 */
package ru.garsario.garsario.feature.chats.ui.list

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.core.realtime.SocketEvent

internal class SocketEventCollector(private val viewModel: ChatsListViewModel) :
    FlowCollector<SocketEvent> {
    override suspend fun emit(value: SocketEvent) {
        when (value.name) {
            "channel:updated", "channel:member-updated" -> viewModel.refreshDirectory()
            "chat:typing" -> {
                val data = value.data
                val me = (viewModel.auth.state.value).user?.id
                // Only a non-null result from listTyping reaches applyTyping, destructured as chat
                // id and names; me is null when no user is signed in.
                listTyping(data, me)?.let { (chatId, names) ->
                    viewModel.applyTyping(chatId, names)
                }
            }
            "socket:connected" -> viewModel.onReconnected()
            else -> Unit
        }
    }
}
