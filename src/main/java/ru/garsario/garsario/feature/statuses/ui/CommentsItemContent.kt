/*
 * Supplies row content for a lazy comment list. The index picks a comment from items, canDelete
 * decides whether CommentRow offers deletion, and a delete only records the comment in confirm.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.garsario.garsario.feature.statuses.data.StatusComment

private class CommentsItemContent(
    private val items: List<StatusComment>,
    private val canDelete: (StatusComment) -> Boolean,
    private val confirm: MutableState<StatusComment?>,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
        val index = p2
        val c = items[index]
        val allowDelete = canDelete(c)
        // Удаление сначала открывает диалог подтверждения для этого комментария.
        val onDelete = remember(c) { { confirm.value = c } }
        CommentRow(
            comment = c,
            canDelete = allowDelete,
            onDelete = onDelete,
        )
    }
}
