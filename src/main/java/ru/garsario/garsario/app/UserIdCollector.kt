/*
 * Maps each AuthState to its user's id, and emits null downstream when user is null.
 */
package ru.garsario.garsario.app

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthState

internal class UserIdCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) {
        collector.emit(value.user?.id)
    }
}
