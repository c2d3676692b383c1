package ru.garsario.garsario.feature.calls.incoming

import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.core.theme.XionTheme
import ru.garsario.garsario.showWindowRequests
import ru.garsario.garsario.ui.platform.resourcePainter

@Composable
fun IncomingCallWindow(incoming: IncomingCalls) {
    val call by incoming.current.collectAsState()
    // With no current call the function returns before composing a Window, so the window
    // disappears when the call is answered or dropped.
    val current = call ?: return
    // new incoming call — fresh window state for the new caller
    androidx.compose.runtime.key(current.key) {
    val windowState = rememberWindowState(
        position = WindowPosition(Alignment.Center),
        size = DpSize(360.dp, 460.dp),
    )
    Window(
        onCloseRequest = { incoming.decline(current) },
        state = windowState,
        undecorated = true,
        resizable = false,
        alwaysOnTop = true,
        title = "HEON — " + IncomingCallTexts.subtitle(current.video).lowercase() + ": " + current.callerName,
        icon = resourcePainter("icons/xion.png"),
    ) {
        // bring the window to the front and ask the taskbar for the user's attention
        LaunchedEffect(Unit) {
            window.toFront()
            // not every platform supports the taskbar, so failures are ignored
            runCatching { java.awt.Taskbar.getTaskbar().requestWindowUserAttention(window) }
        }
        // The keys rebuild the flow when the caller or the avatar carried by the call changes.
        // Until the first emission the avatar stays null.
        val avatar by remember(current.key, current.callerAvatarUrl, current.callerId) {
            // use the avatar carried by the call, otherwise look it up
            current.callerAvatarUrl?.let { kotlinx.coroutines.flow.flowOf(it) }
                ?: incoming.avatarUrl(current.roomId, current.callerId)
        }.collectAsState(null)
        val palette by Xion.graph.themes().palette.collectAsState()
        // the window is undecorated, so it can be dragged by any area
        XionTheme(palette) {
            WindowDraggableArea {
                IncomingCallScreen(
                    callerName = current.callerName,
                    video = current.video,
                    avatarUrl = avatar,
                    onAccept = { accept(incoming, current, current.video) },
                    onDecline = { incoming.decline(current) },
                    onAcceptOther = { accept(incoming, current, !current.video) },
                    callerUserId = current.callerId,
                )
            }
        }
    }
    }
}

private fun accept(incoming: IncomingCalls, call: IncomingCall, video: Boolean) {
    // ask the main window to show itself before the call is accepted
    showWindowRequests.value = showWindowRequests.value + 1
    incoming.accept(call, video)
}
