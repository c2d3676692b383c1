package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.withFrameNanos

import ru.garsario.garsario.core.log.UiPerformance

internal suspend fun reportFirstFrame(openedAt: Long) {
    // Wait until the first frame has been produced.
    withFrameNanos { }
    // Recorded only after the frame wait, so it marks a drawn frame.
    UiPerformance.stage("chat-first-frame", openedAt)
}
