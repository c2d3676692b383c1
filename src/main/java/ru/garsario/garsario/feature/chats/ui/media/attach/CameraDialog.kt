/*
 * Builds the chat composer's camera: a round glass button that opens a dialog for taking a photo
 * or recording a video with a WindowsCamera, checking the result, and passing the file on.
 * CameraButton owns only the open flag, while CameraDialog keeps all capture state in remembered
 * holders: device names, selected index, last preview frame, captured file, the recording and
 * video-mode flags, a busy flag and an error text. Opening the camera fills the device list, which
 * starts a preview polling loop that runs until a file is captured. Every button action goes
 * through operation, which sets busy first, so only one camera command runs at a time. Each exit
 * path (close, gallery, accept, dismiss, window focus loss, a call starting) closes the camera
 * before calling back.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.ui.controlGlass
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.IconButton as MotionIconButton
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.platform.VideoControls
import ru.garsario.garsario.ui.platform.VideoPlayer
import ru.garsario.garsario.ui.platform.rememberVideoPlayerState

@Composable
fun CameraButton(
    onCaptured: (File) -> Unit,
    enabled: Boolean = true,
    onOpen: () -> Unit = {},
    onGallery: () -> Unit = {},
) {
    // The call engine state is collected so the button turns disabled while a call is active,
    // because the dialog cannot hold the camera during a call.
    val callState by Xion.graph.callEngine().state.collectAsState()
    var open by remember { mutableStateOf(false) }
    // onOpen runs before the flag is set, so the caller hears about the opening before the dialog
    // is composed.
    CameraControl(
        onClick = { onOpen(); open = true },
        enabled = enabled && !callState.active,
    )
    if (open) {
        // Each callback resets the open flag before forwarding, so the dialog leaves composition
        // and its dispose step closes the camera again.
        CameraDialog(
            onClose = { open = false },
            onAccepted = { file -> open = false; onCaptured(file) },
            onGallery = { open = false; onGallery() },
        )
    }
}

@Composable
fun CameraControl(onClick: () -> Unit, enabled: Boolean) {
    IconButton(
        onClick,
        Modifier.size(48.dp)
            .clip(CircleShape)
            .controlGlass(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.onSurface)
            .testTag("composer-camera-106"),
        enabled,
    ) { Icon(Icons.Filled.PhotoCamera, "Камера") }
}

@Composable
fun CameraDialog(onClose: () -> Unit, onAccepted: (File) -> Unit, onGallery: () -> Unit) {
    // The camera object lives as long as the dialog stays in composition, and the DisposableEffect
    // below closes it when the dialog leaves.
    val camera = remember { WindowsCamera() }
    val scope = rememberCoroutineScope()
    val callState by Xion.graph.callEngine().state.collectAsState()
    val devices = remember { mutableStateOf<List<String>>(emptyList()) }
    val device = remember { mutableIntStateOf(0) }
    val frame = remember { mutableStateOf<ImageBitmap?>(null) }
    val capture = remember { mutableStateOf<File?>(null) }
    val recording = remember { mutableStateOf(false) }
    val videoMode = remember { mutableStateOf(false) }
    // Busy starts as true so every control stays disabled until the open attempt below finishes,
    // whether it succeeds or fails.
    val busy = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    DisposableEffect(camera) { onDispose { camera.close() } }
    // An active call takes the camera away from the dialog.
    LaunchedEffect(callState.active) { if (callState.active) { camera.close(); onClose() } }
    // Opening runs once per camera instance. On success the returned names become the device list,
    // which starts the preview loop. On failure the message is shown and the list stays empty, so
    // the capture button remains disabled.
    LaunchedEffect(camera) {
        try { devices.value = camera.open() }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { error.value = e.message ?: "Камера недоступна" }
        finally { busy.value = false }
    }
    // Preview: poll a frame from the camera while nothing is captured yet.
    LaunchedEffect(devices.value, capture.value) {
        // The effect is keyed on the device list and the capture, so clearing the capture (retake)
        // starts polling again and a new capture stops it.
        if (devices.value.isEmpty() || capture.value != null) return@LaunchedEffect
        while (isActive) {
            // Polling skips a tick while an operation holds busy, so a frame request never
            // overlaps a photo, record or device command.
            if (!busy.value) try {
                val file = camera.command("frame")
                if (file != null) {
                    // The frame file is read and decoded off the main thread. A null result leaves
                    // the previous frame on screen.
                    frame.value = withContext(Dispatchers.IO) {
                        SkiaImage.makeFromEncoded(file.readBytes()).toComposeImageBitmap()
                    }
                }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { error.value = e.message; return@LaunchedEffect }
            // With a 200 ms pause the preview asks for at most about five frames per second.
            delay(200)
        }
    }
    Dialog(onDismissRequest = { camera.close(); onClose() }) {
        val focused = LocalWindowInfo.current.isWindowFocused
        val wasFocused = remember { mutableStateOf(false) }
        // Release the camera once the window loses focus after having had it.
        LaunchedEffect(focused) {
            if (focused) wasFocused.value = true
            else if (wasFocused.value) { camera.close(); onClose() }
        }
        Surface(Modifier.widthIn(max = 620.dp), shape = MaterialTheme.shapes.large) {
            Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    when {
                        recording.value -> "Идёт запись видео"
                        capture.value != null -> "Проверить снимок"
                        else -> "Камера"
                    },
                    style = MaterialTheme.typography.titleLarge,
                )
                Box(Modifier.fillMaxWidth().heightIn(min = 200.dp, max = 380.dp), contentAlignment = Alignment.Center) {
                    // A capture with the mp4 extension is played back with controls. Any other
                    // state shows the last preview frame, if there is one.
                    if (capture.value?.extension == "mp4") {
                        val videoState = rememberVideoPlayerState(capture.value!!, false, true)
                        Column(horizontalAlignment = Alignment.Start) {
                            VideoPlayer(
                                capture.value!!,
                                Modifier.fillMaxWidth().height(280.dp),
                                state = videoState,
                            )
                            VideoControls(videoState)
                        }
                    } else frame.value?.let { Image(it, "Предпросмотр камеры", Modifier.fillMaxWidth().heightIn(max = 320.dp), contentScale = ContentScale.Fit) }
                    if (busy.value) CircularProgressIndicator()
                }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // The mode, device and hint controls appear only before something is captured.
                // Once a file exists, only the row of action buttons below is left.
                if (capture.value == null) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        // Mode changes are refused during recording, both by the enabled flag and
                        // by the check inside onClick.
                        RadioButton(
                            selected = !videoMode.value,
                            onClick = { if (!recording.value) videoMode.value = false },
                            enabled = !busy.value && !recording.value,
                        )
                        Text("Фото")
                        RadioButton(
                            selected = videoMode.value,
                            onClick = { if (!recording.value) videoMode.value = true },
                            enabled = !busy.value && !recording.value,
                        )
                        Text("Видео")
                        if (devices.value.size > 1) {
                            MotionIconButton(
                                {
                                    operation(scope, busy, error) {
                                        // The index wraps around the list. With three devices,
                                        // index 2 gives (2 + 1) % 3 = 0. The index is stored only
                                        // after the command returns, so a failing switch keeps the
                                        // old selection.
                                        val next = (device.intValue + 1) % devices.value.size
                                        camera.command("device $next")
                                        device.intValue = next
                                    }
                                },
                                enabled = !busy.value && !recording.value,
                            ) { Icon(Icons.Filled.Cameraswitch, "Сменить камеру") }
                        }
                    }
                    // getOrNull with orEmpty shows an empty label when the index is out of range,
                    // for example while the device list is still empty.
                    Text(devices.value.getOrNull(device.intValue).orEmpty(), style = MaterialTheme.typography.bodySmall)
                    Text(
                        "При сворачивании окна или начале звонка камера освобождается. Запись не отправляется без подтверждения.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    TextButton({ camera.close(); onClose() }) { Text("Закрыть") }
                    TextButton({ camera.close(); onGallery() }, enabled = !busy.value && !recording.value) { Text("Галерея") }
                    if (capture.value != null) {
                        // Retake deletes the captured file and clears the capture, which brings
                        // back the pre-capture controls and restarts the preview loop.
                        TextButton(
                            { capture.value?.delete(); capture.value = null },
                            enabled = !busy.value,
                        ) { Text("Переснять") }
                        Button(
                            {
                                operation(scope, busy, error) {
                                    // If the capture was cleared in the meantime, the block
                                    // returns without closing the camera or accepting.
                                    val file = capture.value ?: return@operation
                                    camera.close()
                                    onAccepted(file)
                                }
                            },
                            enabled = !busy.value,
                        ) { Text("Готово") }
                    } else Button(
                        {
                            operation(scope, busy, error) {
                                // One button cycles through the states. While recording it stops
                                // and keeps the returned file as the capture. In video mode it
                                // starts recording. Otherwise it takes a photo.
                                when {
                                    recording.value -> {
                                        // The returned file is stored before recording is cleared.
                                        // If stop throws, recording stays true and the button
                                        // still offers to stop.
                                        capture.value = camera.command("stop")
                                        recording.value = false
                                    }
                                    videoMode.value -> {
                                        camera.command("record")
                                        recording.value = true
                                    }
                                    else -> {
                                        // The preview frame is cleared before taking the photo, so
                                        // an old frame is never shown alongside the new capture.
                                        frame.value = null
                                        capture.value = camera.command("photo")
                                    }
                                }
                            }
                        },
                        enabled = !busy.value && devices.value.isNotEmpty(),
                    ) { Text(if (recording.value) "Остановить" else if (videoMode.value) "Начать запись" else "Снять") }
                }
            }
        }
    }
}

/**
 * operation runs one camera action at a time. It returns at once if another action holds busy, and
 * it sets busy synchronously before launching, so a double click starts only one coroutine. On
 * success it clears the error, and on failure it stores the message, or a fallback text when the
 * message is null. Cancellation is rethrown, and busy is always reset in finally.
 */
private fun operation(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    block: suspend () -> Unit,
) {
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            block()
            error.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "Камера недоступна"
        } finally {
            busy.value = false
        }
    }
}
