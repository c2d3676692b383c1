package ru.garsario.garsario.feature.chats.ui.list

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.feature.auth.data.AuthState

/**
 * Each collect call wraps the upstream flow in a new SessionEpochCollector.
 */
internal class TokenIdFlow(private val flow: Flow<AuthState>, private val tokens: TokenStorage) :
    Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        flow.collect(SessionEpochCollector(collector, tokens))
    }
}
