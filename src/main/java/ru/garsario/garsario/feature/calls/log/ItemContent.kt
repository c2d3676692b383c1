/*
 * Draws one row of the calls log for a lazy list. It casts the item at the index to CallLogGroup
 * and draws an inset divider above every row except the first. It then passes CallRow tap and
 * long-press callbacks bound to the group's entry.
 */
package ru.garsario.garsario.feature.calls.log

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ItemContent(
    private val items: List<Any>,
    private val onTap: (CallLogEntry) -> Unit,
    private val onLongPress: (CallLogEntry) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a CallLogGroup.
        val group = items[index] as CallLogGroup
        if (index > 0) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 78.dp),
                color = MaterialTheme.colorScheme.outlineVariant,
            )
        }
        // Keyed on the callback and the group, so the row receives the same lambda until either
        // changes.
        val onTapRow = remember(onTap, group) { { onTap(group.entry) } }
        val onLongRow = remember(onLongPress, group) { { onLongPress(group.entry) } }
        CallRow(
            group,
            onTapRow,
            onLongRow,
        )
    }
}
