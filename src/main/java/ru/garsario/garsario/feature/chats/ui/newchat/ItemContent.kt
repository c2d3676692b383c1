/*
 * Renders one selected user from items as a chip in a lazy list, found by its index. Clicking the
 * chip passes that user's id to onRemove.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import ru.garsario.garsario.ui.motion.InputChip

// Чип выбранного пользователя: клик снимает выбор.
class ItemContent(
    private val items: List<UserPick>,
    private val onRemove: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; the label stays on one line and is cut with an ellipsis
        // when too long.
        val u = items[index]
        InputChip(
            selected = true,
            onClick = { onRemove(u.id) },
            label = {
                Text(u.chipLabel, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            },
            trailingIcon = { Icon(Icons.Filled.Close, contentDescription = null) },
        )
    }
}
