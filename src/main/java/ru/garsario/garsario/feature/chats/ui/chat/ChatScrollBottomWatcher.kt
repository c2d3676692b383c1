/*
 * Observes whether the first visible item index is zero and passes each change to
 * ChatScrollBottomCollector, which zeroes the counter.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshotFlow

/**
 * Обнуляет счётчик новых сообщений, когда лента достигла самого низа.
 */
internal class ChatScrollBottomWatcher(
    private val listState: LazyListState,
    private val newCount: MutableIntState,
) {
    suspend fun run() {
        // snapshotFlow emits only when this flag changes.
        snapshotFlow { listState.firstVisibleItemIndex == 0 }
            .collect(ChatScrollBottomCollector(newCount))
    }
}
