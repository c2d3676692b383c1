package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.common.ChatMediaEntryPoint
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.ContextMenuItem103
import ru.garsario.garsario.ui.motion.FloatingContextMenu103
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.platform.VideoPlayer
import ru.garsario.garsario.ui.platform.rememberVideoPlayerState

private const val PlaybackPosterLoadingLabel =
    "Готовим видео для компьютера…"

// Shown when no installed program can open the video; opening it externally is pointless then.
private const val NoExternalPlayerMessage =
    "На компьютере нет программы, которая открывает видео."

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun VideoPlayerDialog(
    att: Attachment,
    onDismiss: () -> Unit,
) {
    val media = remember { ChatMediaEntryPoint() }
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var menuExpanded by remember { mutableStateOf(false) }
    // Keyed on the attachment, so the autoplay choice and the external-open flag start fresh for
    // each video.
    val opening = remember(att) { VideoViewerOpenState() }
    // A downloaded copy is played when there is one. Only with a local file can the video be
    // opened in another program.
    val localUri: String? = media.localUri(att)
    val source: String = localUri ?: att.url

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        val state = rememberVideoPlayerState(
            source,
            opening.autoplay,
            true,
            media.videoRescue(),
        )

        // The same requester is passed to videoKeys, which ties focus to the Box that handles the
        // keys.
        val focus = remember { FocusRequester() }
        RequestViewerFocus(focus)

        // This keeps the player paused for as long as the video is handed to an outside program,
        // even if the player state is recreated while that flag stays set.
        LaunchedEffect(state, opening.externalRequested) {
            if (opening.externalRequested) state.playWhenReady = false
        }

        // This does nothing without a local file. The menu item and the error button are only
        // shown when localUri is non-null.
        fun openExternally() {
            val target = localUri ?: return
            busy = true
            opening.externalRequested = true
            // This pauses at once instead of waiting for the effect above to run on the next
            // composition.
            state.playWhenReady = false
            scope.launch {
                val opened = media.openExternal(target)
                // busy is cleared whether the open succeeded or not. Only a failed open clears the
                // flag, which lets playback and key handling resume.
                busy = false
                if (!opened) opening.externalRequested = false
            }
        }

        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .videoKeys(state, focus, onDismiss, !opening.externalRequested),
        ) {
            // A null result means there is nothing to show, and the player is drawn. Any text
            // replaces the player with the error panel.
            val errorText = opening.displayedError(state.error)

            if (errorText == null) {
                val pointerModifier = Modifier
                    .fillMaxSize()
                    .pointerHoverIcon(PointerIcon.Hand)
                    .pointerInput(state) {
                        // A tap anywhere on the video toggles between play and pause.
                        detectTapGestures(onTap = { state.playWhenReady = !state.playWhenReady })
                    }

                VideoPlayer(
                    source,
                    pointerModifier,
                    state = state,
                )

                // The spinner also covers a ready player while an external open is in progress, so
                // the play icon never shows under it.
                if (state.ready && !busy) {
                    // The play icon marks a manual pause only. A finished video shows no overlay.
                    if (!state.playWhenReady && !state.ended) {
                        Icon(
                            XionIcons.playArrow,
                            null,
                            modifier = Modifier
                                .align(Alignment.Center)
                                .size(88.dp),
                            tint = Color.White.copy(alpha = 0.8f),
                        )
                    }
                } else {
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(color = Color.White)

                        Spacer(Modifier.height(12.dp))

                        Text(
                            text = if (state.preparing) {
                                PlaybackPosterLoadingLabel
                            } else {
                                "Загружаем видео…"
                            },
                            color = Color.White,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }

                TooltipArea(
                    tooltip = {
                        Surface(
                            color = Color.Black.copy(alpha = 0.8f),
                            shape = RoundedCornerShape(4.dp),
                        ) {
                            Text("Перемотка", Modifier.padding(8.dp), color = Color.White)
                        }
                    },
                    modifier = Modifier.align(Alignment.BottomCenter),
                ) {
                    Slider(
                        value = state.progress,
                        onValueChange = { state.seekTo(it) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                    )
                }
            } else {
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(32.dp)
                        .widthIn(max = 460.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .background(
                                Color.White.copy(alpha = 0.15f),
                                CircleShape,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            XionIcons.videocam,
                            null,
                            tint = Color.White,
                        )
                    }

                    Spacer(Modifier.height(16.dp))

                    Text(
                        text = errorText,
                        color = Color.White,
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center,
                    )

                    // No button is offered without a local file, or when the error itself says
                    // that no program can open the video.
                    if (localUri != null && errorText != NoExternalPlayerMessage) {
                        Spacer(Modifier.height(16.dp))

                        TextButton(
                            ::openExternally,
                            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                            enabled = !busy,
                        ) {
                            Text("Открыть снаружи", color = Color.White)
                        }
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                ) {
                    Icon(
                        XionIcons.close,
                        null,
                        tint = Color.White,
                    )
                }

                Spacer(Modifier.weight(1f))

                // The menu holds only the external-open item, so it is hidden when there is no
                // local file to open.
                if (localUri != null) {
                    Box {
                        IconButton(
                            onClick = { menuExpanded = true },
                            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                        ) {
                            Icon(
                                XionIcons.moreVert,
                                null,
                                tint = Color.White,
                            )
                        }

                        FloatingContextMenu103(
                            expanded = menuExpanded,
                            onDismissRequest = { menuExpanded = false },
                        ) {
                            ContextMenuItem103(
                                text = "Открыть снаружи",
                                leadingIcon = XionIcons.openInNew,
                                onClick = {
                                    menuExpanded = false
                                    openExternally()
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
