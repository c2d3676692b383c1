package ru.garsario.garsario.core.calls.engine

/**
 * Приглашённый в звонок участник, который ещё не в звонке.
 */
data class InvitedPeer(
    val id: String,
    val name: String,
    val avatarUrl: String? = null,
    val declined: Boolean = false,
    /** Инвайт остался без ответа — отдельно от явного отказа [declined]. */
    val noAnswer: Boolean = false,
    val remainingMs: Long? = null,
    val inviteRevision: Long? = null,
)
