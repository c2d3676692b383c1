/*
 * Renders one status grid cell: fetches the item at index, flags it current when its id equals
 * currentId, and passes StatusTile callbacks bound to that item and index.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.garsario.garsario.feature.statuses.data.StatusItem

class StatusGridItemContent(
    private val items: List<StatusItem>,
    private val currentId: String,
    private val onMenu: (StatusItem) -> Unit,
    private val onOpen: (Int) -> Unit,
) {
    @Composable
    fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Keyed remembers keep each bound lambda stable across recompositions until the callback
        // or its argument changes.
        val onMenuAction = remember(onMenu, item) { { onMenu(item) } }
        val onOpenAction = remember(onOpen, index) { { onOpen(index) } }
        StatusTile(
            item,
            item.id == currentId,
            onMenuAction,
            onOpenAction,
        )
    }
}
