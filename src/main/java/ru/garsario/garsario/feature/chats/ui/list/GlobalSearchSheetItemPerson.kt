/*
 * Renders one person row of the global search sheet from a shared list of mixed items, looked up
 * by index. The class is built once with the whole item list and a tap callback, and a lazy list
 * calls invoke for each index. The row shows the user's name as the headline, the handle as
 * supporting text and a 40dp avatar, with each text clipped to one line with an ellipsis. A tap
 * anywhere on the row passes the shown UserPick back through onPerson.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.feature.chats.ui.newchat.UserPick
import ru.garsario.garsario.ui.motion.ListItem

/** Строка найденного пользователя; тап вызывает [onPerson]. */
class GlobalSearchSheetItemPerson(
    private val items: List<Any>,
    private val onPerson: (UserPick) -> Unit,
) {
    /**
     * it is an index into items; an index outside the list throws IndexOutOfBoundsException before
     * anything is drawn.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        it: Int,
    ) {
        val `item` = items[it]
        // The cast throws ClassCastException unless the slot holds a UserPick.
        val user = `item` as UserPick
        // The avatar is seeded by stableId rather than by name, so two users with equal names
        // still get separate seeds.
        ListItem(
            headline = {
                Text(
                    text = user.name,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            modifier = Modifier.clickable(
            ) {
                // The whole row is the click target, and the same UserPick instance that was drawn
                // is handed back.
                onPerson(user)
            },
            supporting = {
                Text(
                    text = user.handle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            leading = {
                JiumAvatar(
                    name = user.name,
                    seed = user.stableId,
                    modifier = Modifier.size(40.dp),
                )
            },
        )
    }
}
