/*
 * Builds a lazy-list item key by passing each index and the ChatSummary at that index to the
 * supplied key function.
 */
package ru.garsario.garsario.feature.chats.ui.subgroups

import ru.garsario.garsario.feature.chats.data.ChatSummary

class IndexedItemKey(
    private val key: (index: Int, item: ChatSummary) -> Any,
    private val items: List<ChatSummary>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
