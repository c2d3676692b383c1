package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

/**
 * Подгружает старые сообщения при подходе к «старому» концу ленты.
 *
 * Смещение первого видимого элемента входит в тройку, чтобы поток срабатывал
 * и при прокрутке внутри элемента.
 */
internal class ChatNearTopWatcher(
    private val listState: LazyListState,
    private val vm: ChatViewModel,
) {
    suspend fun run() {
        snapshotFlow {
            val info = listState.layoutInfo
            // -1 when nothing is visible. Near the end, every change fires onNearTop again,
            // including offset-only scrolls.
            Triple(
                info.visibleItemsInfo.lastOrNull()?.index ?: -1,
                info.totalItemsCount,
                listState.firstVisibleItemScrollOffset,
            )
        }.collect(ChatNearTopCollector(vm))
    }
}
