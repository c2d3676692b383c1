package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.FlowCollector

/**
 * Подгружает предыдущую страницу, когда видимый «низ» списка (в reversed-списке это верх —
 * более старые сообщения) сползает к концу загруженных.
 */
internal class ChatNearTopCollector(
    private val vm: ChatViewModel,
) : FlowCollector<Triple<Int, Int, Int>> {
    override suspend fun emit(value: Triple<Int, Int, Int>) {
        val (last, total, _) = value
        // With 50 items, loading starts once the last visible index reaches 44; an empty list
        // never triggers.
        if (total > 0 && last >= total - 1 - 5) vm.onNearTop()
    }
}
