/*
 * Forwards the token holder's current sessionEpoch for every auth state received, ignoring the
 * auth value itself.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState

internal class SessionEpochCollector(
    private val downstream: FlowCollector<Long>,
    private val viewModel: NewChatViewModel,
) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) {
        downstream.emit(viewModel.tokens.sessionEpoch)
    }
}
