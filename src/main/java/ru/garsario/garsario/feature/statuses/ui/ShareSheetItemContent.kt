/*
 * Renders one chat row of a share picker inside a lazy list: it takes the chat at the given index
 * and shows its title, or the fallback "Чат" when the title is null. Clicking the row passes that
 * chat to onPick.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role

import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.ui.motion.ListItem

@Composable
internal fun LazyItemScope.ShareSheetItemContent(
    items: List<ChatSummary>,
    index: Int,
    onPick: (ChatSummary) -> Unit,
) {
    // index must lie within items, or this throws IndexOutOfBoundsException.
    val chat = items[index]
    val title = chat.title ?: "Чат"
    // The transparent container lets the sheet's background show through, while the hand cursor
    // and Button role mark the whole row as one click target.
    ListItem(
        headlineContent = { ShareSheetHeadline(title) },
        leadingContent = { ShareSheetSupporting(chat, title) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        modifier = Modifier
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(onClickLabel = "Отправить сюда", role = Role.Button) { onPick(chat) },
    )
}
