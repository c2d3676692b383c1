/*
 * Reacts when the newest message row changes. It stores that message's id and time in the given
 * states, reports a newer incoming message as shown, then either scrolls to item 0 or adds to the
 * new-message counter. The stored states persist between calls.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import java.time.Instant

suspend fun onNewestMessageChanged(
    newest: ChatRow.Message?,
    vm: ChatViewModel,
    listState: LazyListState,
    prevNewestIdDelegate: MutableState<String?>,
    prevNewestAtDelegate: MutableState<Instant?>,
    stateDelegate: State<ChatUiState>,
    newCountDelegate: MutableIntState,
) {
    val n = newest ?: return
    val prevId = prevNewestIdDelegate.value
    val prevAt = prevNewestAtDelegate.value
    prevNewestIdDelegate.value = n.message.id
    prevNewestAtDelegate.value = n.message.createdAt
    // The first non-null newest message only seeds the stored values.
    if (prevId == null) return
    if (!n.mine && !n.message.isLocal && prevAt != null && n.message.createdAt.isAfter(prevAt)) {
        vm.onIncomingShown()
    }
    // While seeking or highlighting, the list is neither scrolled nor counted.
    if (stateDelegate.value.seeking || stateDelegate.value.highlightOn) return
    // Index 0, 1 or 2 counts as near item 0.
    val nearBottom = listState.firstVisibleItemIndex <= 2
    when {
        n.message.isLocal -> listState.animateScrollToItem(0)
        nearBottom -> listState.animateScrollToItem(0)
        // With prevAt at 10:00 and peer messages at 10:01 and 10:02, this adds 2.
        prevAt != null && n.message.createdAt.isAfter(prevAt) -> newCountDelegate.intValue +=
            stateDelegate.value.rows.count { it is ChatRow.Message && !it.mine && it.message.createdAt.isAfter(prevAt) }
    }
}
