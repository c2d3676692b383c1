/*
 * Turns an unshifted Enter key-down into a submit of the trimmed caption. The text and uploading
 * flag are fixed at construction, so the handler must be rebuilt whenever either changes.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Пересылает нажатие Enter как «отправить», не обрезая само поле.
private class CaptionDialogKeyHandler(
    private val uploading: Boolean,
    private val onResult: (String) -> Unit,
    private val text: String,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        val isEnter = e.type == KeyEventType.KeyDown && e.key == Key.Enter && !e.isShiftPressed

        // While uploading, Enter still returns true as handled, but nothing is submitted.
        if (isEnter && !uploading) {
            onResult(text.trim())
        }
        return isEnter
    }
}
