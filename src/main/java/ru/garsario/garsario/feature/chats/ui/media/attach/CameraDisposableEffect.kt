/*
 * Closes the camera when the Compose effect returning this result is disposed.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.runtime.DisposableEffectResult

private class CameraDisposableEffect(
    private val camera: WindowsCamera,
) : DisposableEffectResult {
    override fun dispose() {
        camera.close()
    }
}
