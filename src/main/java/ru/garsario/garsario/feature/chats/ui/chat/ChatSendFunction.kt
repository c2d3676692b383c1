/*
 * Zero-argument adapter that calls ChatViewModel.send each time it is invoked.
 */
package ru.garsario.garsario.feature.chats.ui.chat

class ChatSendFunction(private val receiver: ChatViewModel) : Function0<Unit> {
  override fun invoke(): Unit = receiver.send()
}
