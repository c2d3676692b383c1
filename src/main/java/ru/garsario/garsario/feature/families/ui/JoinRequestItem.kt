/*
 * Renders one row of the join request list. It reads the request at the given index and marks it
 * busy when its id is in state.busy. It then passes the request to JoinRequestCard with remembered
 * approve and reject callbacks.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.garsario.garsario.feature.families.data.JoinRequest

internal class JoinRequestItem(
    private val items: List<JoinRequest>,
    private val state: FamilyModerationViewModel.UiState,
    private val vm: FamilyModerationViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, otherwise the lookup throws IndexOutOfBoundsException.
        val r = items[index]
        val busy = state.busy.contains(r.id)
        // Обработчики пересоздаются только при смене vm или заявки
        val approve: () -> Unit = remember(vm, r) { ApproveJoinAction(vm, r) }
        val reject: () -> Unit = remember(vm, r) { RejectJoinAction(vm, r) }
        JoinRequestCard(
            r,
            busy,
            approve,
            reject,
        )
    }
}
