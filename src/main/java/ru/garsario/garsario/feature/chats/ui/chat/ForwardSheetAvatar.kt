package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.ui.avatar.AvatarNonUserReason
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.avatar.avatarChatReason
import ru.garsario.garsario.ui.avatar.avatarChatUserId
import ru.garsario.garsario.ui.icons.XionIcons

/**
 * The avatar is 44 dp; avatarChatUserId and avatarChatReason both take the same chat c.
 */
internal class ForwardSheetAvatar(private val c: ChatSummary) {
    @Composable
    operator fun invoke() {
        // Non-direct chats fall back to the group glyph.
        UserAvatar(
            fallbackIcon = if (c.type != "direct") XionIcons.group else null,
            firstName = c.title, lastName = null,
            size = 44.dp, userId = avatarChatUserId(c), url = c.avatarUrl,
            nonUserReason = avatarChatReason(c) ?: AvatarNonUserReason.UnknownIdentity,
        )
    }
}
