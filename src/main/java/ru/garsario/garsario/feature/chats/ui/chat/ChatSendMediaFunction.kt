/*
 * Adapter that hands a list of outgoing media unchanged to ChatViewModel.sendMedia as a callback.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.ui.media.OutgoingMedia

class ChatSendMediaFunction(private val receiver: ChatViewModel) : Function1<List<OutgoingMedia>, Unit> {
  override fun invoke(p1: List<OutgoingMedia>): Unit = receiver.sendMedia(p1)
}
