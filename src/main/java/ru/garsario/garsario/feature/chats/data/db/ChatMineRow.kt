package ru.garsario.garsario.feature.chats.data.db

/** Per-chat aggregate of my own messages since some point in time. */
data class ChatMineRow(val chatId: String, val mine: Int, val lastMineAt: Long?)
