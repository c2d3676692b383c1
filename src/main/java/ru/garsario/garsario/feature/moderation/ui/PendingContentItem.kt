/*
 * Renders one row of a lazy list of pending content, selected by index into the shared items list.
 * The busy flag comes from the view model's UI state. Approve goes straight to the model, while
 * reject only stores the item in the shared confirm state.
 */
package ru.garsario.garsario.feature.moderation.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.garsario.garsario.feature.moderation.data.PendingContent

/** One row of the pending content list: approves through the view model, asks for confirmation before rejecting. */
internal class PendingContentItem(
    private val items: List<PendingContent>,
    private val model: AdminModerationViewModel,
    private val state: State<AdminModerationViewModel.UiState>,
    private val confirm: MutableState<RejectTarget?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val c = items[index]
        // Reading state.value during composition makes the row recompose when the busy set
        // changes.
        val busy = c.id in state.value.busy
        // The callbacks are remembered and keyed on the item, so the card keeps the same instances
        // across recompositions until the item changes.
        PendingContentCard(
            content = c,
            busy = busy,
            onApprove = remember(model, c) { ApproveContentAction(model, c) },
            onReject = remember(c) { { confirm.value = RejectTarget.OfContent(c) } },
        )
    }
}
