/*
 * Renders one row of the pending-family list. Approval goes straight to the view model, while
 * rejection only stores a RejectTarget in confirm for a dialog to act on.
 */
package ru.garsario.garsario.feature.moderation.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.garsario.garsario.feature.moderation.data.PendingFamily

/**
 * Элемент списка семей на модерации: [items] по индексу -> [PendingFamilyCard].
 * «Одобрить» сразу вызывает [viewModel], «Отклонить» открывает диалог подтверждения через [confirm].
 */
internal class PendingFamilyItem(
    private val items: List<PendingFamily>,
    private val viewModel: AdminModerationViewModel,
    private val fstate: State<AdminModerationViewModel.UiState>,
    private val confirm: MutableState<RejectTarget?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val f = items[index]
        // The row is disabled while the family id is in the busy set. Reading fstate.value during
        // composition makes the row recompose whenever that set changes.
        val busyF = f.id in fstate.value.busy
        PendingFamilyCard(
            f,
            busyF,
            { viewModel.decideFamily(f, true) },
            { confirm.value = RejectTarget.OfFamily(f) },
        )
    }
}
