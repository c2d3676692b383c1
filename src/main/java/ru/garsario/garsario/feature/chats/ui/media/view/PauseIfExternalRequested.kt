/*
 * Pauses the given video player only when the viewer's opening state reports an external request.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import ru.garsario.garsario.ui.platform.VideoPlayerState

private suspend fun pauseIfExternalRequested(
    opening: VideoViewerOpenState,
    state: VideoPlayerState,
) {
    if (opening.externalRequested) state.pause()
}
