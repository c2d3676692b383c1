package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garsario.garsario.feature.chats.ui.media.common.ChatMediaEntryPoint
import ru.garsario.garsario.ui.platform.VideoControls
import ru.garsario.garsario.ui.platform.VideoPlayerState

/** Menu item of the video player dialog that closes the menu and opens the video in a separate window. */
@Composable
private fun ColumnScope.OpenInWindowsMenuContent(
    uri: String,
    busy: MutableState<Boolean>,
    opening: VideoViewerOpenState,
    state: VideoPlayerState,
    scope: CoroutineScope,
    media: ChatMediaEntryPoint,
    menu: MutableState<Boolean>,
) {
    // The menu is dismissed before openInWindows runs, so it stays closed even if that call
    // throws. The busy flag, opening state and player state are passed along for openInWindows to
    // use.
    DropdownMenuItem(
        text = openInWindowsMenuText,
        onClick = { menu.value = false
            openInWindows(uri, opening, state, scope, busy, media) },
    )
}

/** Playback controls shown inside the video player dialog. */
@Composable
private fun VideoControlsContent(state: VideoPlayerState) {
    VideoControls(state)
}
