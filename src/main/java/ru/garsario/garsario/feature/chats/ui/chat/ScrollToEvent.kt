/*
 * Takes the message id from a scroll event and hands the scrolling to scrollToMessage.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

private suspend fun scrollToEvent(
    e: ChatEvent,
    listState: LazyListState,
    rowsState: State<List<ChatRow>>,
) {
    // The cast throws unless the event is a ScrollToMessage.
    val id = (e as ChatEvent.ScrollToMessage).messageId
    scrollToMessage(listState, rowsState, id)
}
