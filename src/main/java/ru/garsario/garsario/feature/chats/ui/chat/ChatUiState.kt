/*
 * Holds an immutable snapshot of one chat screen's state, starting with both loading flags true
 * and empty lists. Selection mode, the shown pin and admin status are computed from stored fields,
 * so they stay consistent whenever a copy changes a field.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.chats.data.ChatMessage

data class ChatUiState(
    val info: ChatInfo,
    val me: UserModel? = null,
    val loading: Boolean = true,
    val loadingLatest: Boolean = true,
    val loadingTarget: Boolean = false,
    val rows: List<ChatRow> = emptyList(),
    val hasMessages: Boolean = false,
    val selectedCount: Int = 0,
    val canDeleteSelected: Boolean = false,
    val typing: String? = null,
    val typers: List<Typer> = emptyList(),
    val presence: String? = null,
    val pins: List<PinnedMessage> = emptyList(),
    val pinIndex: Int = 0,
    val callBanner: Boolean = false,
    val callBannerVideo: Boolean = false,
    val replyTo: ChatMessage? = null,
    val editing: ChatMessage? = null,
    val seeking: Boolean = false,
    val highlightId: String? = null,
    val highlightOn: Boolean = false,
    val inChatList: Boolean = false,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val peerBlocked: Boolean = false,
    val hub: List<HubItem> = emptyList(),
    val heritageUrl: String? = null,
    val membersCount: Int = 0,
) {
    /**
     * Depends only on selectedCount: 0 gives false, and 1 or more gives true.
     */
    val selectionMode: Boolean get() = selectedCount > 0
    /**
     * Returns null when pins is empty or pinIndex is out of range, rather than throwing.
     */
    val shownPin: PinnedMessage? get() = pins.getOrNull(pinIndex)
    /**
     * A missing user counts as not an admin.
     */
    val isAdmin: Boolean get() = me?.isAdmin ?: false

    /**
     * Matches pins by message id only.
     */
    fun isPinned(m: ChatMessage): Boolean = pins.any { it.id == m.id }

    /**
     * Passes the derived admin flag, so permission follows the current user.
     */
    fun canPin(m: ChatMessage): Boolean = ChatPins.canPin(m, info, isAdmin)
}
