package ru.garsario.garsario.core.model

/**
 * The distinguished SYSTEM publisher of official HEON announcements.
 * A user id equal to [ID] marks content from this account.
 */
object SystemAccount {
    const val ID: String = "heon-system"
    const val NAME: String = "Система"
    const val SUBTITLE: String = "Официальные уведомления HEON"

    /**
     * A null id never matches, so content with no user id is never treated as system content.
     */
    fun isSystem(userId: String?): Boolean = userId == ID
}
