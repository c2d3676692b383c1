package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.State
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.app.shell.ShareInbox
import ru.garsario.garsario.feature.chats.ui.media.attach.AttachViewModel

/** Hand this chat's queued shares to the attach flow, unless the chat is read-only. */
internal suspend fun attachSharedFiles(
    route: ChatRoute,
    attachVm: AttachViewModel,
    stateDelegate: State<ChatUiState>,
) {
    // Checked first so a read-only chat never calls takeFor for its queued shares.
    if (stateDelegate.value.info.readOnly) return
    // An empty result is dropped, so onFiles never gets an empty list.
    ShareInbox.takeFor(route.chatId).takeIf { it.isNotEmpty() }?.let(attachVm::onFiles)
}
