/*
 * Shows a modal dialog that previews a video file before it is sent, with a title, a player,
 * playback controls and Cancel/Send buttons. The player and its controls share one state object
 * created inside a keyed block. Closing the dialog and pressing Cancel both call the same cancel
 * callback.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.io.File
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.platform.VideoControls
import ru.garsario.garsario.ui.platform.VideoPlayer
import ru.garsario.garsario.ui.platform.rememberVideoPlayerState

@Composable
fun VideoConfirmDialog(
    file: File,
    recipient: String?,
    enabled: Boolean,
    cancel: () -> Unit,
    send: () -> Unit,
) {
    // Dismissing the dialog from outside its content calls cancel, the same callback as the Cancel
    // button.
    Dialog(onDismissRequest = cancel) {
        // The width is capped at 640dp, so the dialog stays narrower on wide screens.
        Surface(shape = MaterialTheme.shapes.large, modifier = Modifier.widthIn(max = 640.dp)) {
            Column(modifier = Modifier.padding(16.dp)) {
                // A null recipient makes let return null and orEmpty return "", leaving just the
                // base word; recipient "team" gives "Видео для team".
                Text("Видео${recipient?.let { " для $it" }.orEmpty()}", style = MaterialTheme.typography.titleLarge)
                // Player state is recreated whenever the file changes
                key(file.path) {
                    // VideoPlayer and VideoControls receive this same state, so the controls act
                    // on the video that is shown.
                    val player = rememberVideoPlayerState(file, false, true)
                    VideoPlayer(file = file, modifier = Modifier.fillMaxWidth().height(320.dp), state = player)
                    VideoControls(state = player)
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    TextButton(onClick = cancel) { Text("Отмена") }
                    // Only Send depends on enabled; Cancel stays clickable, so the user can always
                    // leave the dialog.
                    Button(onClick = send, enabled = enabled) { Text("Отправить") }
                }
            }
        }
    }
}
