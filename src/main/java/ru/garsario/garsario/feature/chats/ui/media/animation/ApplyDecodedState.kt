package ru.garsario.garsario.feature.chats.ui.media.animation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Sets the finished flag for the decode identified by [ticket]; results of stale decodes are ignored.
 */
internal fun applyDecodedState(
    ticket: Int,
    motion: Boolean,
    decoded: NativeChatAnimation,
    generation: MutableIntState,
    finished: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    if (generation.intValue == ticket) {
        // True only with motion enabled and at least two frames; a single frame or disabled motion
        // leaves it false.
        finished.value = motion && decoded.frames.size > 1
    }
}
