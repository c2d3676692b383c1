/*
 * Handles one shutter press: in video mode it toggles recording, otherwise it takes a photo and
 * decodes it for preview.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun captureFrame(
    camera: WindowsCamera,
    videoMode: MutableState<Boolean>,
    recording: MutableState<Boolean>,
    capture: MutableState<File?>,
    frame: MutableState<ImageBitmap?>,
) {
    if (videoMode.value) {
        when {
            recording.value -> {
                // The stop command's result becomes the pending capture, while the record
                // command's result is ignored.
                capture.value = camera.command("stop")
                recording.value = false
            }
            else -> {
                camera.command("record")
                recording.value = true
            }
        }
        return
    }

    capture.value = camera.command("photo")
    // A null photo result returns here and leaves the previous frame unchanged.
    val file = capture.value ?: return
    frame.value = withContext(Dispatchers.IO) { decodeImage(file) }
}
