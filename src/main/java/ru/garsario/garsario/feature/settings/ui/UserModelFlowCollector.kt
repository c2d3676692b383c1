/*
 * Forwards the user of each received AuthState, null included, to the downstream collector;
 * repeated users are not filtered here.
 */
package ru.garsario.garsario.feature.settings.ui

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState
import ru.garsario.garsario.feature.auth.data.UserModel

internal class UserModelFlowCollector(
    private val downstream: FlowCollector<UserModel?>,
) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) {
        downstream.emit(value.user)
    }
}
