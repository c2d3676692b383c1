/*
 * Resets the new-chat screen on a new owner epoch: repeats are ignored, otherwise the epoch is
 * stored, any search is cancelled, state is rebuilt from the signed-in user, and loadDirectory
 * runs.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.coroutines.flow.FlowCollector

internal class OwnerEpochCollector(
    private val viewModel: NewChatViewModel,
) : FlowCollector<Long> {
    override suspend fun emit(epoch: Long) {
        if (epoch == viewModel.ownerEpoch) return
        viewModel.ownerEpoch = epoch
        // Cancel any in-flight search.
        viewModel.searchJob?.cancel()
        viewModel._state.value =
            NewChatUiState(
                isAdmin = viewModel.auth.state.value.user?.isAdmin == true,
                selfId = viewModel.auth.state.value.user?.id,
            )
        viewModel.loadDirectory()
    }
}
