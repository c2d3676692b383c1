/*
 * Renders one found-message row of a lazy list from an untyped item list, picking the element by
 * index. invoke casts that element to GlobalHit and unwraps its message for the chat title, author
 * name and avatar. The snippet comes from the wrapper itself, and a tap passes only the inner hit
 * to onMessage.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.chats.ui.search.MessageSearchHit
import ru.garsario.garsario.ui.motion.ListItem

/** Строка найденного сообщения; тап вызывает [onMessage]. */
class GlobalSearchSheetItemMessage(
    private val items: List<Any>,
    private val onMessage: (MessageSearchHit) -> Unit,
) {
    /**
     * The index it selects the element of items; the LazyItemScope argument is not read in the
     * body.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        it: Int,
    ) {
        // An index outside items throws IndexOutOfBoundsException.
        val `item` = items[it]
        // Message slots hold a GlobalHit wrapper, not a bare MessageSearchHit, and any other
        // type throws ClassCastException.
        val result = `item` as GlobalHit
        // chatTitle, authorName and authorStableId all come from this inner hit.
        val hit = result.message
        // The avatar receives authorName and authorStableId and is sized to 40 dp in the leading
        // slot, beside a single-line chat title.
        ListItem(
            headline = {
                Text(
                    text = hit.chatTitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            modifier = Modifier.clickable(
            ) {
                // Only the inner hit reaches the callback; the snippet stays behind in the
                // wrapper.
                onMessage(hit)
            },
            supporting = {
                Column {
                    // The author is a single line in a muted label style, placed above the
                    // snippet.
                    Text(
                        text = hit.authorName,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The snippet gets two lines, while every other text in the row is held to
                    // one.
                    Text(
                        text = result.snippet,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            },
            leading = {
                JiumAvatar(
                    name = hit.authorName,
                    seed = hit.authorStableId,
                    modifier = Modifier.size(40.dp),
                )
            },
        )
    }
}
