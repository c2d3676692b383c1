/*
 * Projects each Core from the source into a RowInputs that keeps only read state, selection and
 * older-page flags, emitting one per upstream value in order.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RowInputsFlow(
    private val source: Flow<ChatViewModel.Core>,
) : Flow<ChatViewModel.RowInputs> {
    override suspend fun collect(collector: FlowCollector<ChatViewModel.RowInputs>) {
        // There is no deduplication, so every Core emission produces a RowInputs even when these
        // four fields are unchanged.
        source.collect { core ->
            collector.emit(
                ChatViewModel.RowInputs(
                    readState = core.readState,
                    selected = core.selected,
                    hasMoreOlder = core.hasMoreOlder,
                    loadingOlder = core.loadingOlder,
                ),
            )
        }
    }
}
