/*
 * Draws the lazy-list row for the subgroup at a given index, and a click calls onOpen with that
 * row's ChatSummary.
 */
package ru.garsario.garsario.feature.chats.ui.subgroups

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.feature.chats.data.ChatSummary

class SubgroupItemContent(
    private val items: List<ChatSummary>,
    private val onOpen: (ChatSummary) -> Unit,
    private val state: SubgroupsUiState
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val c = items[index]
        SubgroupRow(summary = c, onClick = { onOpen(c) })
        // Every row except the one at the last index of state.subgroups gets a divider below it;
        // with three subgroups, rows 0 and 1 get one.
        if (index < state.subgroups.lastIndex) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 72.dp)
            )
        }
    }
}
