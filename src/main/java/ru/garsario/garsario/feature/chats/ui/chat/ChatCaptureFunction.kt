/*
 * Adapter that forwards each captured file to AttachViewModel.onCaptured, where a (File) -> Unit
 * callback is expected.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import java.io.File

import ru.garsario.garsario.feature.chats.ui.media.attach.AttachViewModel

class ChatCaptureFunction(private val receiver: AttachViewModel) : Function1<File, Unit> {
  override fun invoke(p1: File): Unit = receiver.onCaptured(p1)
}
