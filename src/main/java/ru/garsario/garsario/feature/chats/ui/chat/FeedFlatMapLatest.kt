/*
 * Re-emits every message list the gateway's feed yields for the view model's chat and the given
 * integer.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

import ru.garsario.garsario.feature.chats.data.ChatMessage

internal suspend fun FlowCollector<List<ChatMessage>>.emitFeed(
    vm: ChatViewModel,
    it: Int,
) {
    emitAll(vm.gw.feed(vm.chatId, it))
}
