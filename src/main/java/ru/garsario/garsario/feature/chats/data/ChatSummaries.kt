package ru.garsario.garsario.feature.chats.data

import ru.garsario.garsario.core.model.SystemAccount
import ru.garsario.garsario.feature.chats.data.db.ChatRow

/**
 * Composes chat-list rows from the Room snapshot plus transport DTO context.
 */
internal fun buildChatSummaries(
    rows: List<ChatRow>,
    names: Map<String, String>,
    transport: Map<String, ChatSummary>,
): List<ChatSummary> = rows.map { row ->
    val cached = row.toModel()
    // A transport summary is used only while it still maps exactly onto the stored row.
    val summary = transport[row.id]?.takeIf { ChatRow.from(it, row.position) == row }
    // When no transport summary matches the row, lastMessageId and lastMessageSeq become null
    // rather than keeping the cached value.
    val c = cached.copy(
        lastMessageId = summary?.lastMessageId,
        lastMessageSeq = summary?.lastMessageSeq,
    )
    c.copy(
        // The system account always shows the fixed "Система" title.
        title = when {
            // This check comes first, so a direct chat with the system account still gets the
            // fixed title.
            c.isSystemAccount -> "Система"
            c.isDirect -> names[c.peerId] ?: c.title
            else -> c.title
        },
        // Same fixed label for the preview sender when it is the system account.
        lastSenderName = if (SystemAccount.isSystem(c.lastSenderId)) "Система" else (names[c.lastSenderId] ?: c.lastSenderName),
    )
}
