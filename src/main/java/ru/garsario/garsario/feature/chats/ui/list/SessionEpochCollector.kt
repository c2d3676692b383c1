package ru.garsario.garsario.feature.chats.ui.list

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.feature.auth.data.AuthState

/**
 * Forwards the current session epoch from [tokens] every time an auth state is emitted.
 */
internal class SessionEpochCollector(
    private val downstream: FlowCollector<Long>,
    private val tokens: TokenStorage,
) : FlowCollector<AuthState> {
    /**
     * The AuthState is ignored; the epoch is read at emit time, so repeated states may forward the
     * same epoch.
     */
    override suspend fun emit(value: AuthState) { downstream.emit(tokens.sessionEpoch) }
}
