package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

/** A family chat shown as a tab, with its unread count. */
data class FamilyTab(
    val chat: ChatSummary,
    /** Unread count for this chat. */
    val unread: Int,
) {
    /**
     * Recomputed from chat.title on every read, never stored.
     */
    val title: String
        get() = chat.title.orIfBlank("Семья")
}
