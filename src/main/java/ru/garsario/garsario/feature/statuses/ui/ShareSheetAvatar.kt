/*
 * Draws a chat's avatar for the share sheet from its avatar URL, with the given title as the name.
 * ShareSheetSupporting builds and invokes a fresh instance on each composition.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.ui.avatar.avatarChatReason
import ru.garsario.garsario.ui.avatar.avatarChatUserId
import ru.garsario.garsario.ui.avatar.AvatarNonUserReason
import ru.garsario.garsario.ui.avatar.UserAvatar

// Аватар чата размером 40dp.
private class ShareSheetAvatar(
    private val chat: ChatSummary,
    private val title: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        UserAvatar(
            url = chat.avatarUrl,
            name = title,
            size = 40.dp,
            userId = avatarChatUserId(chat),
            nonUserReason = avatarChatReason(chat) ?: AvatarNonUserReason.UnknownIdentity,
        )
    }
}

@Composable
internal fun ShareSheetSupporting(chat: ChatSummary, title: String) = ShareSheetAvatar(chat, title)()
