/*
 * Marks a message as listened for myId through the message store, and clears the reported flag
 * when the store does not confirm it.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.runtime.MutableState
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.common.ChatMediaEntryPoint

internal suspend fun markAttachmentListened(
    media: ChatMediaEntryPoint,
    message: ChatMessage,
    myId: String,
    reported: MutableState<Boolean>,
) {
    val confirmed = media.messages().markListened(message.chatId, message.id, myId) {
        // A signed-out user has a null id, which never equals myId, so this check yields false.
        media.authRepository().state.value.user?.id == myId
    }

    // Not confirmed — reset the reported flag so it can be reported again.
    if (!confirmed) reported.value = false
}
