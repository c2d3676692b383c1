/*
 * Turns an auth-state flow into a flow of session-epoch and user-id pairs, and each collect starts
 * a new upstream collection through the mapping collector.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState

class SessionPairFlow(
    private val upstream: Flow<AuthState>,
    private val model: NewChatViewModel,
) : Flow<Pair<Long, String?>> {
    override suspend fun collect(collector: FlowCollector<Pair<Long, String?>>) {
        upstream.collect(AuthStateToSessionCollector(collector, model))
    }
}
