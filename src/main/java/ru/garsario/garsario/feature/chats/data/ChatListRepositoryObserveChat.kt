package ru.garsario.garsario.feature.chats.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ru.garsario.garsario.feature.chats.data.db.ChatRow

/** Maps a chat row to its summary, or to null when the row is absent. */
internal fun observeChatSummaries(
    source: Flow<ChatRow?>,
): Flow<ChatSummary?> = source.map { it?.toModel() }
