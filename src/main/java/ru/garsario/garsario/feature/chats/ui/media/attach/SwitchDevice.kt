/*
 * Moves to the next camera device index and sends that index to the camera as a switch command.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private suspend fun switchDevice(
    camera: WindowsCamera,
    device: MutableIntState,
    devices: MutableState<List<String>>,
) {
    // Wraps around, so with 3 devices index 2 becomes 0.
    device.intValue = (device.intValue + 1) % devices.value.size
    camera.command("switch ${device.intValue}")
}
