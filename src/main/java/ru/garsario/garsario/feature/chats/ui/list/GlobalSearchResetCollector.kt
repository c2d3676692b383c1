package ru.garsario.garsario.feature.chats.ui.list

import kotlinx.coroutines.flow.FlowCollector

/** Resets global search state for every emitted session epoch. */
internal class GlobalSearchResetCollector(
    private val viewModel: ChatsListViewModel,
) : FlowCollector<Long> {
    /**
     * The epoch value is ignored; every emission triggers a reset.
     */
    override suspend fun emit(value: Long) { viewModel.globalSearch.reset() }
}
