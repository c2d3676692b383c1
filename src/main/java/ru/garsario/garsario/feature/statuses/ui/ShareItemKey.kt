/*
 * Same index-to-item adapter for chat keys: the chat at index in items is passed to key.
 */
package ru.garsario.garsario.feature.statuses.ui

import ru.garsario.garsario.feature.chats.data.ChatSummary

private class ShareItemKey(
    private val key: (ChatSummary) -> Any?,
    private val items: List<ChatSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val c = items[index]
        return key(c)
    }
}
