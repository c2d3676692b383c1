/*
 * Finishes a send after the save attempt and always drops the revision's pending draft. On success
 * it plays the sent sound; on failure it shows a retry snackbar.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.flow.update
import ru.garsario.garsario.core.sound.ChatSound
import ru.garsario.garsario.feature.chats.data.ChatMessage

internal suspend fun ChatViewModel.sendPostCommit(revision: Long, saved: Boolean, reply: ChatMessage?) {
    pendingDrafts.remove(revision)
    if (saved) {
        // Input is cleared only if no newer draft began and no edit is open.
        if (draftRevision == revision && core.value.editing == null) {
            setInput(TextFieldValue(""))
            stopTyping()
            // The reply is cleared only while it is still the one sent.
            core.update { if (it.replyTo == reply) it.copy(replyTo = null) else it }
        }
        gw.playSound(ChatSound.Sent)
    } else {
        snack("Не удалось сохранить сообщение. Попробуйте ещё раз.")
    }
}
