package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * На каждую серию скролла измеряет плавность кадров и пишет итог в лог. [FrameCadence]
 * создаётся заново на каждую серию скролла — показатель живёт ровно пока крутится список,
 * а не всё время жизни экрана.
 */
internal class ChatScrollCadenceWatcher(
    private val listState: LazyListState,
    private val sheet: MutableState<ChatSheet?>,
) {
    suspend fun run() {
        // collectLatest cancels the previous report on each change, ending its frame loop and
        // logging that series.
        snapshotFlow { listState.isScrollInProgress }.collectLatest { ScrollCadenceReporter(sheet).report(it) }
    }
}
