/*
 * Wraps videoPlayerOpenInWindows in a no-argument lambda that captures the uri, opening state,
 * player, scope, busy flag and media entry point; nothing runs until it is invoked.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import ru.garsario.garsario.feature.chats.ui.media.common.ChatMediaEntryPoint
import ru.garsario.garsario.ui.platform.VideoPlayerState

private fun videoOpenInWindowsAction(
    uri: String,
    opening: VideoViewerOpenState,
    state: VideoPlayerState,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    media: ChatMediaEntryPoint
): () -> Unit = {
    videoPlayerOpenInWindows(uri, opening, state, scope, busy, media)
}
