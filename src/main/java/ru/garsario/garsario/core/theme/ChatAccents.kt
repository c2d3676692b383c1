/*
 * Holds the unread, pinned and avatar colours, with foregrounds for unread and avatar.
 */
package ru.garsario.garsario.core.theme

import androidx.compose.ui.graphics.Color

data class ChatAccents(
    val unread: Color,
    val onUnread: Color,
    val pinned: Color,
    val avatar: Color,
    val onAvatar: Color,
)
