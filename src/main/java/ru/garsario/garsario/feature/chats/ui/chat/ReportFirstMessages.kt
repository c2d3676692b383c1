/*
 * Records chat timing stages once message rows exist and a frame has been drawn, then reports
 * which message ids are in the rows.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos

import ru.garsario.garsario.core.log.UiPerformance

internal suspend fun reportFirstMessages(
    openedAt: Long,
    state: State<ChatUiState>,
    measuredMessages: MutableState<Boolean>,
) {
    val rendered = state.value.rows
        .filterIsInstance<ChatRow.Message>()
        .map { it.message.id }
    // Nothing is recorded until at least one message row exists.
    if (rendered.isEmpty()) return
    // Wait until the messages have been drawn.
    withFrameNanos { }
    // The flag makes the first-messages stages fire only once per flag; later calls report
    // visibility only.
    if (!measuredMessages.value) {
        measuredMessages.value = true
        UiPerformance.stage("chat-first-messages", openedAt)
        // An extra cached-feed stage is logged while the latest messages are still loading.
        if (state.value.loadingLatest) {
            UiPerformance.stage("chat-first-cached-feed", openedAt)
        }
    }
    // This runs on every call that gets past the empty check, even after the stages were recorded.
    UiPerformance.visibleState(rendered)
}
