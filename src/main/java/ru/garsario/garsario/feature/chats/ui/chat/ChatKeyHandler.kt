/*
 * Handles key events from the chat input. It returns true when it consumes an event and false to
 * leave it to the text field. Plain Ctrl+V is checked first and goes to the attach model only when
 * the clipboard yields data. Every other event falls through to the Enter logic.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import ru.garsario.garsario.feature.chats.ui.media.attach.AttachViewModel
import ru.garsario.garsario.ui.platform.DropAndPaste

/** Горячие клавиши: Ctrl+V — вложение из буфера обмена, Enter=отправить, Shift/Ctrl/Alt+Enter не перехватываются. */
class ChatKeyHandler(
  private val attachVm: AttachViewModel,
  private val vm: ChatViewModel,
) : Function1<KeyEvent, kotlin.Boolean> {
  override fun invoke(e: KeyEvent): kotlin.Boolean {
    if (e.type == KeyEventType.KeyDown && e.isCtrlPressed && !e.isAltPressed &&
        !e.isShiftPressed && e.key == Key.V) {
      // A null clipboard result falls through to the Enter check, which returns false for V, so
      // the event stays unconsumed.
      val d = DropAndPaste.clipboard()
      if (d != null) {
        attachVm.onClipboard(d)
        return true
      }
    }
    val enter = (e.key == Key.Enter || e.key == Key.NumPadEnter)
    return when {
      !enter -> false
      // Modified Enter returns false, so the field gets the key itself.
      e.isShiftPressed || e.isCtrlPressed || e.isAltPressed -> false
      else -> {
        // Bare Enter is consumed on both KeyDown and KeyUp, but send runs only on KeyDown and only
        // when hasText is true, so empty input sends nothing.
        if (e.type == KeyEventType.KeyDown && vm.hasText) vm.send()
        true
      }
    }
  }
}
