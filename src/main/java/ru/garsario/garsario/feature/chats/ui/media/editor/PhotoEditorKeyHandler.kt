/*
 * Turns key events in the photo editor dialog into back and send actions, and returns true when it
 * handles an event. It shares the dialog's MutableState holders with the back action. It reads the
 * discard prompt, tool and drag flags, and it writes the tool when leaving draw mode.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Keyboard shortcuts for the editor:
//  - Esc: back.
//  - Enter: send.
internal class PhotoEditorKeyHandler(
    private val onSend: () -> Unit,
    private val session: PhotoEditorSession,
    private val onClose: () -> Unit,
    private val askDiscard: MutableState<Boolean>,
    private val tool: MutableState<Tool>,
    private val textDraft: MutableState<StickerOverlay?>,
    private val filtersOpen: MutableState<Boolean>,
    private val draggingSticker: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        val enter = e.key == Key.Enter || e.key == Key.NumPadEnter
        return when {
            e.key == Key.Escape -> {
                // Escape is consumed on every event type, but back runs only on KeyDown, so one
                // press triggers it once.
                if (e.type == KeyEventType.KeyDown) {
                    PhotoEditorDialogBack(session, onClose, askDiscard, tool, textDraft, filtersOpen)
                }
                true
            }
            // Enter without modifiers, outside the discard prompt and only with no
            // tool or the draw tool: leaves draw mode, otherwise sends unless a
            // sticker is being dragged.
            enter && !e.isShiftPressed && !e.isCtrlPressed && !e.isAltPressed &&
                !askDiscard.value && (tool.value == Tool.None || tool.value == Tool.Draw) -> {
                // Uses the same KeyDown guard as Escape. Pressing Enter in Draw first switches the
                // tool to None, and only a later press can send.
                if (e.type == KeyEventType.KeyDown) {
                    if (tool.value == Tool.Draw) tool.value = Tool.None
                    else if (!draggingSticker.value) onSend()
                }
                true
            }
            else -> false
        }
    }
}
