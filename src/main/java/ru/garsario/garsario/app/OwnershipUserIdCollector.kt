/*
 * Map stage behind OwnershipUserIdFlow: every AuthState received becomes exactly one user id
 * emitted to the wrapped collector.
 */
package ru.garsario.garsario.app

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState

class OwnershipUserIdCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) {
        // Null when the state has no user; repeats are not filtered here.
        collector.emit(value = value.user?.id)
    }
}
