package ru.garsario.garsario.feature.chats.ui.media.animation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

/**
 * Drops the current frame unless a newer decode has started since [ticket] was taken.
 */
internal fun clearFrame(
    ticket: Int,
    generation: MutableIntState,
    frame: MutableState<ImageBitmap?>,
): suspend CoroutineScope.() -> Unit = {
    if (generation.intValue == ticket) {
        // Skipping on a mismatch keeps a frame that a newer decode may already have published.
        frame.value = null
    }
}
