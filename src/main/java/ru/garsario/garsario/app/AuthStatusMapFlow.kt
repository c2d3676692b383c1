/*
 * Presents an auth-state flow as a status flow; each collection re-collects the source and
 * forwards every status, repeats included.
 */
package ru.garsario.garsario.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState
import ru.garsario.garsario.feature.auth.data.AuthStatus

internal class AuthStatusMapFlow(
    private val source: Flow<AuthState>
) : Flow<AuthStatus> {
    override suspend fun collect(collector: FlowCollector<AuthStatus>) {
        source.collect(AuthStateStatusCollector(collector))
    }
}
