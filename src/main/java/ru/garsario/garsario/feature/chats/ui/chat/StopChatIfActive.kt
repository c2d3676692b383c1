/*
 * Stops playback for the route's chat when an overlay or selection is active: an open sheet, an
 * open dialog, or selection mode. When none of the three holds, playback is left alone.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.garsario.garsario.app.nav.ChatRoute

internal fun stopChatIfActive(
    route: ChatRoute,
    sheetDelegate: MutableState<ChatSheet?>,
    dialogDelegate: MutableState<ChatDialog?>,
    state: State<ChatUiState>,
) {
    val hasSheet = sheetDelegate.value != null
    val hasDialog = dialogDelegate.value != null
    val selecting = state.value.selectionMode
    // Any one condition is enough; for example, an open dialog alone triggers the stop.
    if (hasSheet || hasDialog || selecting) {
        YouTubePlayback.app.stopChat(route.chatId)
    }
}
