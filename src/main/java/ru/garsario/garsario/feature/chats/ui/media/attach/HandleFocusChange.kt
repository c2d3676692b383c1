/*
 * Closes the camera and calls onClose when focus is lost, but only after focus has been gained at
 * least once.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.runtime.MutableState

private suspend fun handleFocusChange(
    focused: Boolean,
    camera: WindowsCamera,
    onClose: () -> Unit,
    wasFocused: MutableState<Boolean>,
) {
    when {
        focused -> wasFocused.value = true
        wasFocused.value -> {
            camera.close()
            onClose()
        }
    }
}
