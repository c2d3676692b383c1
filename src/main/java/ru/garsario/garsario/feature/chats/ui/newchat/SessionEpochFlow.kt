/*
 * Maps an auth-state flow to a flow of session epochs by collecting upstream through
 * SessionEpochCollector; nothing runs until collect is called.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState

internal class SessionEpochFlow(
    private val upstream: Flow<AuthState>,
    private val viewModel: NewChatViewModel,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(SessionEpochCollector(collector, viewModel))
    }
}
