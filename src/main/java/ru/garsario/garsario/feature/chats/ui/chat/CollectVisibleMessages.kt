/*
 * Maps the lazy list's visible rows to message ids and streams each changed id set to the view
 * model through VisibleMessagesCollector.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.foundation.lazy.LazyListState
import ru.garsario.garsario.feature.safety.data.ReportKeys
import ru.garsario.garsario.feature.safety.data.ReportTargetType

/** Reports the ids of the visible messages, leaving out those the user has reported. */
internal suspend fun collectVisibleMessages(
    listState: LazyListState,
    rowsState: State<List<ChatRow>>,
    reportedNow: State<Set<String>>,
    vm: ChatViewModel,
) {
    // Recomputes when the layout, the rows or the reported set change, so scrolling and new
    // reports both refresh it.
    snapshotFlow {
        val visible = listState.layoutInfo.visibleItemsInfo.map { it.key }.toSet()
        rowsState.value.filterIsInstance<ChatRow.Message>()
            .filter {
                // Row keys must equal the list item keys, and reports are matched by their
                // ReportKeys key.
                it.key in visible &&
                    ReportKeys.key(ReportTargetType.Message, it.message.id) !in reportedNow.value
            }
            .map { it.message.id }
            .toSet()
    }.collect(VisibleMessagesCollector(vm))
}
