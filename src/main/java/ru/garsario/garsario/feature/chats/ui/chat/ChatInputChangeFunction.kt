/*
 * Adapter that passes each text-field value, text and selection, unchanged to
 * ChatViewModel.onInputChange.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.text.input.TextFieldValue

class ChatInputChangeFunction(private val receiver: ChatViewModel) : Function1<TextFieldValue, Unit> {
  override fun invoke(p1: TextFieldValue): Unit = receiver.onInputChange(p1)
}
