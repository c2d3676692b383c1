/*
 * Toggles the video player on every tap; detectTapGestures keeps suspending while the
 * pointer-input coroutine runs.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

import ru.garsario.garsario.ui.platform.VideoPlayerState

private suspend fun PointerInputScope.toggleOnTap(state: VideoPlayerState) {
    detectTapGestures(onTap = { state.toggle() })
}
