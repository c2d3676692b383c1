package ru.garsario.garsario.feature.chats.ui.media.editor

import androidx.compose.ui.focus.FocusRequester

/** Runs the dialog's drop-focus action for the editor's key focus requester. */
internal suspend fun dropFocusAction(keys: FocusRequester) {
    // This is a suspend function, so it must be called from a coroutine.
    PhotoEditorDialogDropFocus(keys)
}
