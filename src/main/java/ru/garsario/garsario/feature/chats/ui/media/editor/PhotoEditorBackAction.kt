/*
 * Wraps PhotoEditorDialogBack as a plain () -> Unit callback. Each call passes the bound session,
 * close callback and dialog states straight through, so it acts like the Esc path.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

import androidx.compose.runtime.MutableState

// Reference to the dialog's back action, the same one Esc triggers.
internal class PhotoEditorBackAction(
    private val session: PhotoEditorSession,
    private val onClose: () -> Unit,
    private val askDiscard: MutableState<Boolean>,
    private val tool: MutableState<Tool>,
    private val textDraft: MutableState<StickerOverlay?>,
    private val filtersOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        PhotoEditorDialogBack(session, onClose, askDiscard, tool, textDraft, filtersOpen)
    }
}
