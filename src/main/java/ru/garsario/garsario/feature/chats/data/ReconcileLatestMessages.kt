package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.feature.chats.data.db.ChatRow
import ru.garsario.garsario.feature.chats.data.db.MessageRow

internal suspend fun LatestMessagesSync.reconcileLatestMessages(
    accountId: String,
    chatId: String,
    snapshot: List<MessageRow>,
    baseline: Map<String, MessageRow>,
    keep: HashSet<String>,
    gap: ArrayDeque<ChatMessage>,
    from: Long,
    boundaryTicket: HistoryBoundary.Ticket,
    initialChat: ChatRow?,
    incompleteGap: Boolean,
    isCurrent: () -> Boolean,
) {
    checkProjection(chatId, initialChat, isCurrent)
    // If the boundary ticket changed since the fetch began, the gap counts as incomplete and no
    // rows are deleted.
    val gapComplete = !incompleteGap && boundary.ticket(accountId, chatId) == boundaryTicket
    // Stale rows are only dropped when the fetched gap fully covers the range since `from`.
    val candidates = snapshot.filter { row ->
        gapComplete && row.id !in keep && row.createdAt >= from
    }
    // Skip rows that changed in the database since the snapshot was taken.
    val verified = candidates.filter { row -> dao.get(row.id) == row }
    if (verified.isNotEmpty()) dao.deleteIds(verified.map { it.id })
    gap.forEach { message ->
        val current = dao.get(message.id)
        // Existing rows that differ from the baseline changed locally meanwhile and are left as
        // they are; missing rows are inserted.
        if (current != null && current != baseline[message.id]) return@forEach
        dao.upsert(MessageRow.from(retainImmediateMedia(message, current?.toModel())))
    }
    if (boundary.ticket(accountId, chatId).boundary == null) {
        dao.trim(chatId, 3000)
    }
}
