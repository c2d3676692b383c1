package ru.garsario.garsario.feature.chats.ui.newchat

/** Наиболее часто написанные тобой — свои [mine] и [lastMineAt] (ts твоего последнего сообщения ему). */
data class FrequentPerson(
    val user: UserPick,
    /** Твоих сообщений ему. */
    val mine: Long,
    val lastMineAt: Long,
)
