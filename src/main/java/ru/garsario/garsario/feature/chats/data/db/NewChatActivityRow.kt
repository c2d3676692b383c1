package ru.garsario.garsario.feature.chats.data.db

/**
 * One row per chatId; lastMineAt is nullable, so readers must handle a missing time.
 */
data class NewChatActivityRow(
    val chatId: String,
    val mine: Long,
    val lastMineAt: Long?,
)
