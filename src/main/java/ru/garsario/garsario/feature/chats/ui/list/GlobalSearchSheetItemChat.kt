/*
 * Renders one found-chat row of a lazy list from an untyped item list, picking the element by
 * index. invoke casts that element to ChatSummary and branches on the Private or Group subtype to
 * choose both the title and the leading text. A tap hands that same summary to onChat.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.ui.motion.ListItem

/** Строка найденного чата; тап вызывает [onChat]. */
class GlobalSearchSheetItemChat(
    private val items: List<Any>,
    private val onChat: (ChatSummary) -> Unit,
) {
    /**
     * The index parameter it selects the element of items; the LazyItemScope argument is not read
     * in the body.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        it: Int,
    ) {
        // An index outside items throws IndexOutOfBoundsException, so indices must come from the
        // same list the lazy list was built over.
        val `item` = items[it]
        // The cast throws ClassCastException if the slot holds anything other than a ChatSummary,
        // so the list must only route chat rows here.
        val chat = `item` as ChatSummary
        // A private chat shows the other user's handle in the leading slot, while a group shows
        // its member count, taken from sortedMembers.size.
        ListItem(
            headline = {
                Text(
                    text = when (chat) {
                        is ChatSummary.Private -> chat.other.name
                        is ChatSummary.Group -> chat.chat.title
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            modifier = Modifier
                .clickable(
                ) {
                    // The callback gets the same summary that was rendered, not a fresh lookup.
                    onChat(chat)
                },
            leading = {
                when (chat) {
                    is ChatSummary.Private -> Text(
                        text = chat.other.handle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    is ChatSummary.Group -> Text(
                        text = GlobalSearchSheetMemberCount(
                            count = chat.sortedMembers.size,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            },
        )
    }
}
