package ru.garsario.garsario.feature.channels

import kotlinx.coroutines.flow.FlowCollector

// Кастом: отменяет текущую задачу и сбрасывает состояние при новом user.id
private class StateResetCollector(
    private val viewModel: ChannelsViewModel,
) : FlowCollector<String?> {
    /**
     * Every emission, including null, cancels the running task and replaces state with a default
     * State.
     */
    override suspend fun emit(userId: String?) {
        viewModel.taskJob?.cancel()
        viewModel.mutable.value = ChannelsViewModel.State()
    }
}
