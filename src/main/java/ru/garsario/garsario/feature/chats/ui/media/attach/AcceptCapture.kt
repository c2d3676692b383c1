/*
 * Retains the captured file on the IO dispatcher, closes the camera, then passes the retained file
 * to onAccepted.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun acceptCapture(
    camera: WindowsCamera,
    onAccepted: (File) -> Unit,
    capture: MutableState<File?>,
) {
    // Throws if capture is null.
    val file = withContext(Dispatchers.IO) { camera.retain(requireNotNull(capture.value)) }
    camera.close()
    onAccepted(file)
}
