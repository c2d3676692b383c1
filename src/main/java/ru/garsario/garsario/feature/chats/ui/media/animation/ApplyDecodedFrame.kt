package ru.garsario.garsario.feature.chats.ui.media.animation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

/**
 * Publishes a decoded frame.
 *
 * A decode can finish after a newer one has started, so the frame is only published while
 * [generation] still matches [ticket].
 */
internal fun applyDecodedFrame(
    ticket: Int,
    bitmap: ImageBitmap,
    generation: MutableIntState,
    frame: MutableState<ImageBitmap?>,
): suspend CoroutineScope.() -> Unit = {
    if (generation.intValue == ticket) {
        // A stale decode never overwrites the frame, so the last published frame stays until the
        // current decode delivers one.
        frame.value = bitmap
    }
}
