/*
 * Forwards each incoming auth state's status to a downstream status collector, so a status
 * collector can consume auth-state emissions.
 */
package ru.garsario.garsario.app

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState
import ru.garsario.garsario.feature.auth.data.AuthStatus

internal class AuthStateStatusCollector(
    private val downstream: FlowCollector<AuthStatus>
) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) {
        downstream.emit(value.status)
    }
}
