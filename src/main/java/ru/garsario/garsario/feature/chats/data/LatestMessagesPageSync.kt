/*
 * Applies one fetched page of the latest messages to the local store for a single chat, after
 * `checkProjection` has run. Snapshot rows that are absent from the page may be deleted, and page
 * messages are upserted only where the local row still matches the baseline. Deleting and trimming
 * the chat to 3000 rows both happen only when the account's boundary ticket for this chat has no
 * boundary.
 */
package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.feature.chats.data.db.ChatRow
import ru.garsario.garsario.feature.chats.data.db.MessageRow

internal class LatestMessagesPageSync(
    private val sync: LatestMessagesSync,
    private val accountId: String,
    private val chatId: String,
    private val snapshot: List<MessageRow>,
    private val page: List<ChatMessage>,
    private val baseline: Map<String, MessageRow>,
    private val initialChat: ChatRow?,
    private val isCurrent: () -> Boolean,
    private val pageIds: HashSet<String>,
    private val pageStart: Long?,
) {
    suspend operator fun invoke() {
        sync.checkProjection(chatId, initialChat, isCurrent)
        val d = sync.dao
        // A boundary set on the ticket blocks both the deletion pass and the final trim.
        val canTrim = sync.boundary.ticket(accountId, chatId).boundary == null
        // Drop snapshot rows missing from the page, but only those still unchanged in the database.
        snapshot.filter {
            // A short page, such as 39 messages, drops any missing row. A page of 40 or more drops
            // only rows created at or after `pageStart`, so with pageStart=1000 a row at 900
            // stays, and none are dropped when `pageStart` is null.
            canTrim && it.id !in pageIds && (page.size < 40 || pageStart != null && it.createdAt >= pageStart)
        }.filter { d.get(it.id) == it }
            .map { it.id }.takeIf { it.isNotEmpty() }?.let { d.deleteIds(it) }
        // Rows changed locally since the baseline are left untouched.
        page.forEach { message ->
            val current = d.get(message.id)
            if (current != null && current != baseline[message.id]) return@forEach
            d.upsert(MessageRow.from(retainImmediateMedia(message, current?.toModel())))
        }
        if (canTrim) d.trim(chatId, 3000)
    }
}
