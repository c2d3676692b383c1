/*
 * Clears the current editor session when this composable leaves composition or is given a
 * different state holder.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoEditorSession

/**
 * При уходе с вкладки закрываем открытую сессию редактора.
 */
@Composable
private fun EditorDisposable(editorState: MutableState<PhotoEditorSession?>) {
    DisposableEffect(editorState) {
        onDispose {
            // The value is read at dispose time; null skips clearing.
            editorState.value?.clear()
        }
    }
}
