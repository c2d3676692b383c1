/*
 * Builds one tappable row of a lazy chat list, with a transparent background, avatar and title.
 * The class holds the list and the callback, and each call to invoke with a row index composes the
 * row for that chat and passes the chat to onPick on tap.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.ui.motion.ListItem

internal class ForwardSheetItem(
    private val items: List<ChatSummary>,
    private val onPick: (ChatSummary) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, or the lookup throws IndexOutOfBoundsException.
        val c = items[index]
        val colors = ListItemDefaults.colors(
            containerColor = Color.Transparent,
        )
        // Keyed on onPick and c, so the click lambda stays the same across recompositions until
        // either changes.
        val onClick = remember(onPick, c) { { onPick(c) } }
        ListItem(
            headlineContent = { ForwardSheetTitle(c)() },
            modifier = Modifier
                .heightIn(min = 64.dp)
                .clickable(role = Role.Button, onClick = onClick),
            leadingContent = { ForwardSheetAvatar(c)() },
            colors = colors,
            )
         }
}
