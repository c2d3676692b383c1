package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.avatar.avatarChatReason115
import ru.garsario.garsario.ui.avatar.avatarChatUserId115
import ru.garsario.garsario.ui.icons.XionIcons

/**
 * The avatar is 44 dp; avatarChatUserId115 and avatarChatReason115 both take the same chat c.
 */
internal class ForwardSheetAvatar(private val c: ChatSummary) {
    @Composable
    operator fun invoke() {
        // Non-direct chats fall back to the group glyph.
        UserAvatar(
            fallbackGlyph = if (c.type != "direct") XionIcons.group else null,
            name = c.title,
            size = 44.dp, userId = avatarChatUserId115(c), avatarUrl = c.avatarUrl,
            reason = avatarChatReason115(c)
        )
    }
}
