package ru.garsario.garsario.app

import androidx.compose.runtime.withFrameNanos

/** Ждёт следующий кадр Compose. */
internal suspend fun awaitFrame() {
    // The empty block is intended: only the wait for the next frame matters.
    withFrameNanos { }
}
