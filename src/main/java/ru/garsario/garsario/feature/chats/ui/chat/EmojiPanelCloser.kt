/*
 * Calling run hides the emoji panel if recording is true and otherwise leaves it unchanged.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.MutableState

/** Закрывает emoji-панель, когда идёт запись. */
internal class EmojiPanelCloser(
    private val recording: Boolean,
    private val showEmoji: MutableState<Boolean>,
) {
    fun run() {
        if (recording) showEmoji.value = false
    }
}
